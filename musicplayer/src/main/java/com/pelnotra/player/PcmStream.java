/*
 * Serves audio from an in-memory PCM buffer as a pull-based stream. Each read hands out the next
 * chunk and advances the shared buffer's position, so the data is consumed once, front to back.
 */
package com.pelnotra.player;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/** An AudioStream backed by a fixed PCM buffer. */
public class PcmStream implements AudioStream {
    private final ByteBuffer data;
    private final AudioFormat format;

    public PcmStream(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        // Null signals the end of the stream; an empty buffer returns null on the first read.
        if (!data.hasRemaining())
            return null;
        int toRead = Math.min(size, data.remaining());
        int pos = data.position();
        data.position(pos + toRead);
        // The slice is a view of the same bytes, and its order is set back to the buffer's because
        // a new slice starts out big-endian. For example, a request for 4096 bytes with 1000 left
        // returns those 1000.
        return data.slice(pos, toRead).order(data.order());
    }

    @Override
    public void close() throws IOException {
    }
}
