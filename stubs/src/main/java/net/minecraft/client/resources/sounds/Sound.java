// Stand-in for Minecraft's Sound: one variant of a sound event, a file under assets/<ns>/sounds/.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class Sound implements Weighted<Sound> {
    private final Identifier location;
    private final int weight;
    private final Type type;

    /**
     * The game's Sound also carries volume, pitch, streaming, preload and attenuation distance;
     * this stub has none.
     */
    public Sound(Identifier location, int weight, Type type) {
        this.location = location;
        this.weight = weight;
        this.type = type;
    }

    public Identifier getLocation() {
        return location;
    }

    /** The OGG file: namespace:sounds/<path>.ogg. */
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public Type getType() {
        return type;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public Sound getSound(RandomSource random) {
        return this;
    }

    public enum Type {
        FILE, SOUND_EVENT
    }
}
