// Stand-in for LWJGL's AL10: the game's OpenAL device is the stand-in's own, kept in memory.
package org.lwjgl.openal;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** Sources and buffers live in memory, nothing is heard, and time passes only when the sound engine calls advance. */
public class AL10 {
    public static final int AL_GAIN = 0x100A;
    public static final int AL_SOURCE_STATE = 0x1010;
    public static final int AL_INITIAL = 0x1011;
    public static final int AL_PLAYING = 0x1012;
    public static final int AL_PAUSED = 0x1013;
    public static final int AL_STOPPED = 0x1014;
    public static final int AL_BUFFERS_QUEUED = 0x1015;
    public static final int AL_FORMAT_MONO16 = 0x1101;
    public static final int AL_FORMAT_STEREO16 = 0x1103;

    private static final Map<Integer, Source> SOURCES = new HashMap<>();
    /** Buffer id to its length in microseconds. */
    private static final Map<Integer, Long> BUFFERS = new HashMap<>();
    private static int nextId = 1;

    private static class Source {
        int state = AL_INITIAL;
        float gain = 1.0f;
        final Deque<Integer> queue = new ArrayDeque<>();
        /** Played time, in microseconds, from the start of the first queued buffer. */
        long offsetUs;

        long queuedUs() {
            long total = 0;
            for (int buffer : queue) {
                total += BUFFERS.getOrDefault(buffer, 0L);
            }
            return total;
        }
    }

    public static int alGenSources() {
        SOURCES.put(nextId, new Source());
        return nextId++;
    }

    public static void alDeleteSources(int source) {
        SOURCES.remove(source);
    }

    /** Starts or resumes; a stopped source starts again from its first queued buffer. */
    public static void alSourcePlay(int source) {
        Source s = SOURCES.get(source);
        if (s.state == AL_STOPPED) {
            s.offsetUs = 0;
        }
        s.state = s.offsetUs < s.queuedUs() ? AL_PLAYING : AL_STOPPED;
    }

    public static void alSourcePause(int source) {
        Source s = SOURCES.get(source);
        if (s.state == AL_PLAYING) {
            s.state = AL_PAUSED;
        }
    }

    public static void alSourceStop(int source) {
        Source s = SOURCES.get(source);
        s.state = AL_STOPPED;
        s.offsetUs = s.queuedUs();
    }

    public static void alSourcef(int source, int param, float value) {
        if (param == AL_GAIN) {
            SOURCES.get(source).gain = value;
        }
    }

    public static float alGetSourcef(int source, int param) {
        return param == AL_GAIN ? SOURCES.get(source).gain : 0.0f;
    }

    public static int alGetSourcei(int source, int param) {
        Source s = SOURCES.get(source);
        if (param == AL_SOURCE_STATE) {
            return s.state;
        }
        return param == AL_BUFFERS_QUEUED ? s.queue.size() : 0;
    }

    public static int alGenBuffers() {
        BUFFERS.put(nextId, 0L);
        return nextId++;
    }

    /** Keeps only the length of the 16-bit PCM data, from its size, format and frequency. */
    public static void alBufferData(int buffer, int format, ByteBuffer data, int frequency) {
        int frameBytes = format == AL_FORMAT_STEREO16 ? 4 : 2;
        BUFFERS.put(buffer, data.remaining() / frameBytes * 1_000_000L / frequency);
    }

    public static void alSourceQueueBuffers(int source, int buffer) {
        SOURCES.get(source).queue.add(buffer);
    }

    /** Takes buffers off the head of the queue; the played time moves back by their length. */
    public static void alSourceUnqueueBuffers(int source, int[] buffers) {
        Source s = SOURCES.get(source);
        for (int i = 0; i < buffers.length && !s.queue.isEmpty(); i++) {
            buffers[i] = s.queue.poll();
            s.offsetUs = Math.max(0, s.offsetUs - BUFFERS.getOrDefault(buffers[i], 0L));
        }
    }

    public static void alDeleteBuffers(int[] buffers) {
        for (int buffer : buffers) {
            BUFFERS.remove(buffer);
        }
    }

    /** Not in LWJGL: the stand-in device plays every playing source for ms; a source whose queue runs out stops. */
    public static void advance(long ms) {
        for (Source s : SOURCES.values()) {
            if (s.state == AL_PLAYING) {
                s.offsetUs += ms * 1000;
                if (s.offsetUs >= s.queuedUs()) {
                    s.offsetUs = s.queuedUs();
                    s.state = AL_STOPPED;
                }
            }
        }
    }
}
