// Stand-in for Minecraft's RandomSource: only what the mod and the stand-in sound stack call.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);

    static RandomSource create() {
        return new Random()::nextInt;
    }
}
