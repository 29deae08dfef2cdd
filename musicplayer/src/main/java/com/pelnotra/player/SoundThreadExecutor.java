package com.pelnotra.player;

import com.mojang.blaze3d.audio.Channel;
import com.pelnotra.DebugLog;
import com.pelnotra.mixin.ChannelSourceAccessor;
import com.pelnotra.mixin.SoundEngineAccessor;
import com.pelnotra.mixin.SoundManagerAccessor;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.lwjgl.openal.AL10;

/**
 * Provides direct access to Minecraft's sound channels, running operations
 * on the audio thread.
 */
public class SoundThreadExecutor {
    /**
     * Created lazily on the first getInstance and then reused, bound to the client that existed at
     * that moment.
     */
    private static SoundThreadExecutor instance;
    private final Minecraft client;

    private SoundThreadExecutor(Minecraft client) {
        this.client = client;
    }

    public static synchronized SoundThreadExecutor getInstance() {
        if (instance == null) {
            instance = new SoundThreadExecutor(Minecraft.getInstance());
        }
        return instance;
    }

    /**
     * Pauses the sound channel instantly from the Audio Thread.
     */
    public void pause(SoundInstance instance) {
        ChannelAccess.ChannelHandle handle = getHandle(instance);
        if (handle != null) {
            // The action is queued onto the sound engine's thread, so the channel may stop before
            // it runs. That is why the stopped check sits inside the lambda.
            handle.execute(ch -> {
                if (!ch.stopped()) {
                    ch.pause();
                }
            });
        }
    }

    /**
     * Resumes the sound channel instantly from the Audio Thread.
     */
    public void resume(SoundInstance instance, float volume) {
        ChannelAccess.ChannelHandle handle = getHandle(instance);
        if (handle != null) {
            handle.execute(ch -> {
                if (!ch.stopped()) {
                    ch.unpause();
                    ch.setVolume(volume);
                }
            });
        }
    }

    /**
     * Sets the volume instantly from the Audio Thread.
     */
    public void setVolume(SoundInstance instance, float volume) {
        ChannelAccess.ChannelHandle handle = getHandle(instance);
        if (handle != null) {
            handle.execute(ch -> {
                if (!ch.stopped()) {
                    ch.setVolume(volume);
                }
            });
        }
    }

    /**
     * Executes a custom action on the sound channel.
     */
    public void execute(SoundInstance instance, Consumer<Channel> operation) {
        ChannelAccess.ChannelHandle handle = getHandle(instance);
        if (handle != null) {
            handle.execute(ch -> {
                if (!ch.stopped()) {
                    operation.accept(ch);
                }
            });
        }
    }

    /**
     * Directly swaps the OpenAL audio stream on the active channel.
     */
    public void seek(SoundInstance instance, AudioStream newStream,
            boolean resumePlayback) {
        ChannelAccess.ChannelHandle handle = getHandle(instance);
        if (handle == null)
            return;

        handle.execute(ch -> {
            try {
                // The source is stopped before its queue is touched: OpenAL unqueues only processed
                // buffers, and a stopped source has them all processed. Every queued buffer is then
                // unqueued and deleted, so only the new stream's data remains to play.
                ch.stop();

                // Force detach any orphaned buffers from the previous audio stream
                int src = ((ChannelSourceAccessor) ch).musicplayer$getSource();
                int queued = AL10.alGetSourcei(src, AL10.AL_BUFFERS_QUEUED);
                if (queued > 0) {
                    int[] bufs = new int[queued];
                    AL10.alSourceUnqueueBuffers(src, bufs);
                    AL10.alDeleteBuffers(bufs);
                }

                // Attach new stream and prime buffers
                ch.attachBufferStream(newStream);

                // With resumePlayback false, the channel is paused at the new stream's start and
                // stays paused until resume is called.
                ch.play();
                if (!resumePlayback) {
                    ch.pause();
                }
            } catch (Exception e) {
                // A failure is only logged, and the channel may be left stopped after the stop
                // above.
                DebugLog.info("SoundThreadExecutor.seek: %s", e.getMessage());
            }
        });
    }

    /**
     * Also false when the channel exists but has already stopped.
     */
    public boolean isChannelActive(SoundInstance instance) {
        return getHandle(instance) != null;
    }

    /**
     * Returns null rather than throwing in these cases: a null instance, a missing sound manager,
     * engine or map, an instance with no channel, a stopped handle, or any exception.
     */
    private ChannelAccess.ChannelHandle getHandle(SoundInstance instance) {
        if (instance == null)
            return null;
        try {
            SoundManager sm = client.getSoundManager();
            if (sm == null)
                return null;

            SoundEngine engine = ((SoundManagerAccessor) sm).overtune$getSoundEngine();
            if (engine == null)
                return null;

            Map<SoundInstance, ChannelAccess.ChannelHandle> map = ((SoundEngineAccessor) engine)
                    .overtune$getInstanceToChannel();
            if (map == null)
                return null;

            ChannelAccess.ChannelHandle handle = map.get(instance);
            if (handle == null || handle.isStopped())
                return null;

            return handle;
        } catch (Exception e) {
            DebugLog.info("SoundThreadExecutor.getHandle: " + e.getMessage());
            return null;
        }
    }
}
