// Stand-in for Minecraft's AudioStream: PCM data a channel queues into its OpenAL source.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream {
    AudioFormat getFormat();

    /** Up to size bytes of PCM, or null at the end. */
    ByteBuffer read(int size) throws IOException;

    void close() throws IOException;
}
