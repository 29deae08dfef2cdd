package com.pelnotra.player;

import com.pelnotra.DebugLog;
import com.pelnotra.VanillaMusicPlayer;
import com.pelnotra.VanillaTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;

/**
 * Keeps two kinds of vanilla music apart: the manual track, started from the player (its state is
 * set by VanillaMusicPlayer), and the auto track, vanilla MusicManager's own background music
 * (captured by MusicManagerMixin). MusicManagerMixin reads both to decide when vanilla may schedule
 * music, and the pause screen pauses and resumes both through here.
 */
public class SoundtrackStateManager {
    private static SoundtrackStateManager instance;

    /**
     * One daemon thread for whole-file decodes (visualizer envelopes and seek PCM), so the client
     * thread never reads a whole OGG and the game can exit while one runs.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "musicplayer-vanilla-decode");
        t.setDaemon(true);
        return t;
    });

    // Manual state, kept in step by VanillaMusicPlayer
    private boolean manualPlaying = false;
    private boolean manualPaused = false;
    /** True when pauseImmediate paused a playing manual track, so only that one is resumed. */
    private boolean manualPausedByScreen = false;

    // Auto state: the instance vanilla (or resumeImmediate's restart) plays, and where it is
    private SoundInstance autoInstance;
    private VanillaTrack autoTrack;
    private boolean autoPaused = false;
    /** Played ms of the auto track, counted in client ticks like VanillaMusicPlayer's. */
    private long autoElapsedMs = 0;

    // Visualizer envelope of one variant. Written by the decode thread, hence volatile.
    private volatile Identifier barsFor;
    private volatile VanillaPCMCache barsCache;

    private SoundtrackStateManager() {}

    public static synchronized SoundtrackStateManager getInstance() {
        if (instance == null) {
            instance = new SoundtrackStateManager();
        }
        return instance;
    }

    // ── Manual state ─────────────────────────────────────────────────────────

    public boolean isManualPlaying() {
        return manualPlaying;
    }

    public boolean isManualPaused() {
        return manualPaused;
    }

    /**
     * Called by VanillaMusicPlayer on every start, pause, resume and stop. playing means a manual
     * track is loaded (paused too); MusicManagerMixin restarts vanilla music shortly after it turns
     * false, so a track that moves straight on to the next keeps it true throughout.
     */
    public void setManualState(boolean playing, boolean paused) {
        this.manualPlaying = playing;
        this.manualPaused = paused;
    }

    // ── Auto state ───────────────────────────────────────────────────────────

    /**
     * Runs at the TAIL of MusicManager.startPlaying. The variant vanilla picked is looked up first,
     * so the card names the exact file; the event's first variant is the fallback.
     */
    public void captureAutoMusic(Music music, SoundInstance instance) {
        // The registry only knows variants once discovery has run, which needs loaded sounds; by
        // the time vanilla plays music they are.
        VanillaMusicPlayer.getInstance().getTracks();
        SoundtrackRegistry reg = SoundtrackRegistry.getInstance();
        Sound sound = instance.getSound();
        VanillaTrack track = sound != null ? reg.getTrack(sound.getLocation()) : null;
        if (track == null && music.sound().isBound()) {
            track = reg.getTrack(music.sound().value().location());
        }
        autoInstance = instance;
        autoTrack = track;
        autoPaused = false;
        autoElapsedMs = 0;
        DebugLog.info("SoundtrackStateManager: auto music %s -> %s", sound != null ? sound.getLocation() : "?",
                track != null ? track.title() : "unknown");
    }

    /** Runs at the HEAD of MusicManager.stopPlaying(): only the state is cleared, vanilla stops the sound. */
    public void clearAutoMusic() {
        autoInstance = null;
        autoTrack = null;
        autoPaused = false;
    }

    /**
     * Read live: once the sound engine has ended or stopped the instance this is false, so
     * MusicManagerMixin stops suppressing and vanilla schedules its next track.
     */
    public boolean isAutoPlaying() {
        return autoInstance != null && !autoPaused
                && Minecraft.getInstance().getSoundManager().isActive(autoInstance);
    }

    public boolean isAutoPaused() {
        return autoPaused;
    }

    /** The auto track while it plays or is paused, else null. VanillaMusicPlayer shows it as current. */
    public VanillaTrack getAutoTrack() {
        return isAutoPlaying() || autoPaused ? autoTrack : null;
    }

    public SoundInstance getAutoInstance() {
        return autoInstance;
    }

    public long getAutoElapsedMs() {
        return autoElapsedMs;
    }

    /** Called by VanillaMusicPlayer.tick once per client tick: the auto track's clock. */
    public void tick() {
        if (isAutoPlaying()) autoElapsedMs += 50;
    }

    /**
     * Stops the auto track before a manual one starts. Vanilla's stopPlaying only reaches its own
     * currentMusic, so a track restarted by resumeImmediate is stopped here as well.
     */
    public void stopAutoMusic() {
        SoundInstance inst = autoInstance;
        // Nothing captured means vanilla plays nothing: it only starts music while no manual
        // track is loaded, and then it is captured.
        if (inst == null) return;
        Minecraft mc = Minecraft.getInstance();
        mc.getMusicManager().stopPlaying();
        mc.getSoundManager().stop(inst);
        clearAutoMusic();
    }

    // ── Pause screen ─────────────────────────────────────────────────────────

    /**
     * Runs on the first tick the pause screen is open. MusicManagerMixin then STOPS vanilla's
     * currentMusic, so the auto track's position is saved here for resumeImmediate to restart from.
     */
    public void pauseImmediate() {
        VanillaMusicPlayer vmp = VanillaMusicPlayer.getInstance();
        // Only a manual track that is actually playing is paused (and later resumed); one the user
        // had paused stays paused.
        if (manualPlaying && !manualPaused) {
            vmp.togglePause();
            manualPausedByScreen = true;
        }
        if (isAutoPlaying()) {
            autoPaused = true;
            // A track restarted by an earlier resumeImmediate is not vanilla's currentMusic, so the
            // mixin would not stop it.
            SoundThreadExecutor.getInstance().pause(autoInstance);
            DebugLog.info("SoundtrackStateManager: auto paused at %d ms", autoElapsedMs);
        }
    }

    /** Runs on the first tick after the pause screen closes. */
    public void resumeImmediate() {
        VanillaMusicPlayer vmp = VanillaMusicPlayer.getInstance();
        if (manualPausedByScreen) {
            manualPausedByScreen = false;
            // A track the user resumed in the meantime is left alone.
            if (vmp.isPaused()) vmp.togglePause();
        }
        if (!autoPaused) return;
        autoPaused = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSoundManager().isActive(autoInstance)) {
            // Still alive (only paused): unpause at the channel's own volume.
            SoundThreadExecutor.getInstance().execute(autoInstance, ch -> ch.unpause());
            return;
        }
        if (autoTrack == null) {
            // Nothing known to restart; vanilla schedules new music instead.
            clearAutoMusic();
            return;
        }
        // The mixin stopped it: play the same variant again and seek to where it was.
        FixedSoundInstance inst = new FixedSoundInstance(autoTrack.soundId(), autoTrack.resolvedSoundId());
        mc.getSoundManager().play(inst);
        autoInstance = inst;
        long pos = autoElapsedMs;
        DebugLog.info("SoundtrackStateManager: restarting auto %s at %d ms", autoTrack.id(), pos);
        if (pos > 0) {
            decodeFrom(autoTrack, pos, stream -> {
                if (autoInstance != inst) return;
                SoundThreadExecutor.getInstance().seek(inst, stream, true);
                autoElapsedMs = pos;
            });
        }
    }

    // ── Decoding ─────────────────────────────────────────────────────────────

    /**
     * Fills out with the current vanilla track's levels at its elapsed time. The envelope is decoded
     * off the client thread on the first call for a variant, so this is false until it is ready (and
     * stays false for a file that fails to decode).
     */
    public boolean getVisualizerBars(float[] out, int n) {
        VanillaMusicPlayer vmp = VanillaMusicPlayer.getInstance();
        VanillaTrack track = vmp.getCurrentTrack();
        if (track == null) return false;
        Identifier id = track.resolvedSoundId();
        if (!id.equals(barsFor)) {
            barsFor = id;
            barsCache = null;
            decoder.execute(() -> {
                VanillaPCMCache cache = VanillaPCMCache.decode(oggResource(id));
                // A newer track may have been asked for meanwhile.
                if (id.equals(barsFor)) barsCache = cache;
            });
            return false;
        }
        VanillaPCMCache cache = barsCache;
        if (cache == null) return false;
        cache.getBars(out, n, vmp.getElapsedMs());
        return true;
    }

    /**
     * Decodes the variant from positionMs to its end, as 16-bit little-endian PCM for
     * SoundThreadExecutor.seek, off the client thread. then runs on the client thread with the
     * stream; it is not run when decoding fails.
     */
    public void decodeFrom(VanillaTrack track, long positionMs, Consumer<PcmStream> then) {
        Identifier oggRes = oggResource(track.resolvedSoundId());
        decoder.execute(() -> {
            PcmStream stream = decodePcm(oggRes, positionMs);
            if (stream != null) {
                Minecraft.getInstance().execute(() -> then.accept(stream));
            }
        });
    }

    /** Same form as SoundtrackRegistry reads: {@code <ns>:sounds/<path>.ogg}. */
    private static Identifier oggResource(Identifier resolvedSoundId) {
        return Identifier.fromNamespaceAndPath(resolvedSoundId.getNamespace(),
                "sounds/" + resolvedSoundId.getPath() + ".ogg");
    }

    /**
     * Decodes through jorbis by reflection, as VanillaPCMCache does (VorbisFile.read is not
     * public). The bytes before positionMs are decoded and dropped: the stream is read from the
     * start, so there is nothing to seek in.
     */
    private static PcmStream decodePcm(Identifier oggRes, long positionMs) {
        try {
            byte[] raw;
            try (InputStream in = Minecraft.getInstance().getResourceManager().getResource(oggRes).orElseThrow().open()) {
                raw = in.readAllBytes();
            }
            Class<?> vfClass = Class.forName("com.jcraft.jorbis.VorbisFile");
            Object vf = vfClass.getConstructor(InputStream.class, byte[].class, int.class)
                    .newInstance(new ByteArrayInputStream(raw), null, 0);
            Object info = vfClass.getMethod("getInfo", int.class).invoke(vf, -1);
            int rate = info.getClass().getField("rate").getInt(info);
            int channels = info.getClass().getField("channels").getInt(info);
            Method readM = vfClass.getDeclaredMethod("read", byte[].class, int.class, int.class, int.class,
                    int.class, int[].class);
            readM.setAccessible(true);

            // Whole frames of 2 bytes per channel, so the cut never splits a frame.
            long skip = positionMs * rate / 1000L * channels * 2L;
            byte[] buf = new byte[8192];
            int[] bitstream = new int[1];
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            while (true) {
                // Little-endian, 16-bit, signed, as the AudioFormat below says.
                int ret = (int) readM.invoke(vf, buf, buf.length, 0, 2, 1, bitstream);
                if (ret <= 0) break;
                if (skip >= ret) {
                    skip -= ret;
                    continue;
                }
                pcm.write(buf, (int) skip, ret - (int) skip);
                skip = 0;
            }

            // OpenAL takes its data from direct buffers.
            byte[] bytes = pcm.toByteArray();
            ByteBuffer data = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.LITTLE_ENDIAN);
            data.put(bytes).flip();
            DebugLog.info("SoundtrackStateManager: decoded %s from %d ms, %d bytes", oggRes, positionMs, bytes.length);
            return new PcmStream(data, new AudioFormat(rate, 16, channels, true, false));
        } catch (Exception e) {
            DebugLog.error("SoundtrackStateManager.decodePcm %s: %s", oggRes, e.getMessage());
            return null;
        }
    }
}
