// Stand-in for Minecraft's Weighted: an entry of a sound event, picked in proportion to its weight.
package net.minecraft.client.sounds;

import net.minecraft.util.RandomSource;

public interface Weighted<T> {
    int getWeight();

    T getSound(RandomSource random);
}
