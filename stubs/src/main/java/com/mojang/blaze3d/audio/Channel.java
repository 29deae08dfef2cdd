// Stand-in for Minecraft's Channel: one OpenAL source (the AL10 stand-in) with the PCM buffers queued on it.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.openal.AL10;

public class Channel {
    private static final int BUFFER_BYTES = 65536;

    private int source;

    public static Channel create() {
        Channel channel = new Channel();
        channel.source = AL10.alGenSources();
        return channel;
    }

    public void play() {
        AL10.alSourcePlay(source);
    }

    public void pause() {
        if (playing()) {
            AL10.alSourcePause(source);
        }
    }

    public void unpause() {
        if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PAUSED) {
            AL10.alSourcePlay(source);
        }
    }

    public void stop() {
        AL10.alSourceStop(source);
    }

    public boolean stopped() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED;
    }

    public boolean playing() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    /** Reads the whole stream into buffers queued on the source, then closes it. */
    public void attachBufferStream(AudioStream stream) {
        try {
            AudioFormat format = stream.getFormat();
            // Only the channel count picks the format, and 16 bits are always assumed. Minecraft's
            // Channel also maps 8-bit formats, and it refills a few streamed buffers as they play
            // rather than queuing all of them here.
            int alFormat = format.getChannels() == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
            ByteBuffer data;
            while ((data = stream.read(BUFFER_BYTES)) != null) {
                int buffer = AL10.alGenBuffers();
                AL10.alBufferData(buffer, alFormat, data, (int) format.getSampleRate());
                AL10.alSourceQueueBuffers(source, buffer);
            }
            stream.close();
        } catch (IOException e) {
            System.err.println("[Channel] cannot read audio stream: " + e);
        }
    }

    /** Stops the source and deletes it with its buffers. */
    public void destroy() {
        stop();
        int[] buffers = new int[AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED)];
        AL10.alSourceUnqueueBuffers(source, buffers);
        AL10.alDeleteBuffers(buffers);
        AL10.alDeleteSources(source);
    }
}
