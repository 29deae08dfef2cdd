// Stand-in for Minecraft's SoundEngine: plays each resolved sound on a channel for as long as its OGG file lasts.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;

/** Nothing is decoded or heard. Playing time is counted in host ticks of 50 ms; paused time does not count. */
public class SoundEngine {
    private static final long TICK_MS = 50;

    private final SoundManager soundManager;
    private final ResourceManager resourceManager;
    private final ChannelAccess channelAccess = new ChannelAccess();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new LinkedHashMap<>();
    private final Map<SoundInstance, Long> playedMs = new HashMap<>();
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    SoundEngine(SoundManager soundManager, ResourceManager resourceManager) {
        this.soundManager = soundManager;
        this.resourceManager = resourceManager;
    }

    void play(SoundInstance instance) {
        WeighedSoundEvents events = instance.resolve(soundManager);
        Sound sound = instance.getSound();
        // The game warns once per unknown event through its logger and returns quietly for an
        // empty sound; this stub prints to stderr on every failed play, including a listed event
        // whose file is missing.
        AudioStream stream = events == null ? null : silenceAsLongAs(sound.getPath());
        if (stream == null) {
            System.err.println("[SoundEngine] nothing to play for " + instance.getLocation());
            return;
        }
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle();
        handle.execute(channel -> {
            channel.setVolume(gain(instance));
            channel.attachBufferStream(stream);
            channel.play();
        });
        instanceToChannel.put(instance, handle);
        playedMs.put(instance, 0L);
    }

    void stop(SoundInstance instance) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(instance);
        if (handle != null) {
            handle.release();
            playedMs.remove(instance);
        }
    }

    /** A null id or source matches every sound. */
    void stop(Identifier id, SoundSource source) {
        for (SoundInstance instance : List.copyOf(instanceToChannel.keySet())) {
            if ((id == null || id.equals(instance.getLocation())) && (source == null || source == instance.getSource())) {
                stop(instance);
            }
        }
    }

    boolean isActive(SoundInstance instance) {
        return instanceToChannel.containsKey(instance);
    }

    /** One host tick: playing channels advance 50 ms, and the sounds whose channel stopped end. */
    void tick() {
        instanceToChannel.forEach((instance, handle) -> {
            if (handle.channel.playing()) {
                playedMs.merge(instance, TICK_MS, Long::sum);
            }
        });
        AL10.advance(TICK_MS);
        instanceToChannel.entrySet().removeIf(entry -> {
            if (!entry.getValue().channel.stopped()) {
                return false;
            }
            entry.getValue().release();
            playedMs.remove(entry.getKey());
            return true;
        });
    }

    void updateCategoryVolume(SoundSource source, float volume) {
        volumes.put(source, volume);
        instanceToChannel.forEach((instance, handle) -> handle.channel.setVolume(gain(instance)));
    }

    float getVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0f);
    }

    /** One line per playing sound: event, variant, playing|paused|stopped, played ms. */
    List<String> describe() {
        List<String> lines = new ArrayList<>();
        instanceToChannel.forEach((instance, handle) -> {
            String state = handle.channel.playing() ? "playing" : handle.channel.stopped() ? "stopped" : "paused";
            lines.add(instance.getLocation() + " " + instance.getSound().getLocation() + " " + state + " "
                    + playedMs.get(instance));
        });
        return lines;
    }

    /**
     * The master volume multiplies every channel's gain before the clamp here; the game applies
     * master as the listener gain and clamps only the instance volume times the category volume.
     */
    private float gain(SoundInstance instance) {
        float gain = instance.getVolume() * getVolume(SoundSource.MASTER);
        if (instance.getSource() != SoundSource.MASTER) {
            gain *= getVolume(instance.getSource());
        }
        return Math.max(0.0f, Math.min(1.0f, gain));
    }

    /**
     * Silent PCM as long as the OGG file at namespace:path: its last granule position (samples) over the sample rate
     * of its Vorbis identification header. Null when the file is missing or has no length.
     */
    private AudioStream silenceAsLongAs(Identifier file) {
        Optional<Resource> resource = resourceManager.getResource(file);
        if (resource.isEmpty()) {
            return null;
        }
        byte[] data;
        try (InputStream in = resource.get().open()) {
            data = in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
        int rate = 0;
        int channels = 1;
        long samples = 0;
        int pos = 0;
        while (pos + 27 <= data.length) {
            if (data[pos] != 'O' || data[pos + 1] != 'g' || data[pos + 2] != 'g' || data[pos + 3] != 'S') {
                pos++;
                continue;
            }
            int segments = data[pos + 26] & 0xFF;
            int body = pos + 27 + segments;
            if (body > data.length) {
                break;
            }
            if (rate == 0 && body + 16 <= data.length && data[body] == 1) {
                channels = data[body + 11] & 0xFF;
                rate = (int) littleEndian(data, body + 12, 4);
            }
            long granule = littleEndian(data, pos + 6, 8);
            if (granule > 0) {
                samples = granule;
            }
            for (int i = 0; i < segments; i++) {
                body += data[pos + 27 + i] & 0xFF;
            }
            pos = body;
        }
        if (rate <= 0 || samples <= 0) {
            return null;
        }
        // The silent stream's byte count stands in for decoded audio: at 44100 Hz, two channels
        // and a last granule of 88200, it holds 88200 * 2 * 2 = 352800 bytes, two seconds.
        return new Silence(new AudioFormat(rate, 16, channels, true, false), samples * channels * 2);
    }

    private static long littleEndian(byte[] data, int offset, int bytes) {
        long value = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static class Silence implements AudioStream {
        private final AudioFormat format;
        private long bytesLeft;

        Silence(AudioFormat format, long bytes) {
            this.format = format;
            this.bytesLeft = bytes;
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public ByteBuffer read(int size) {
            if (bytesLeft <= 0) {
                return null;
            }
            int n = (int) Math.min(size, bytesLeft);
            bytesLeft -= n;
            return ByteBuffer.allocate(n);
        }

        @Override
        public void close() {
        }
    }
}
