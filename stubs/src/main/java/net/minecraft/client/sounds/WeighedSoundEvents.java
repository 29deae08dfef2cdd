// Stand-in for Minecraft's WeighedSoundEvents: the variants of one sound event; an entry may be another event.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents implements Weighted<Sound> {
    private final List<Weighted<Sound>> list = new ArrayList<>();

    void addSound(Weighted<Sound> entry) {
        list.add(entry);
    }

    /** The sum of the entries' weights; a nested event weighs as much as all its entries. */
    @Override
    public int getWeight() {
        int total = 0;
        for (Weighted<Sound> entry : list) {
            total += entry.getWeight();
        }
        return total;
    }

    @Override
    public Sound getSound(RandomSource random) {
        int total = getWeight();
        if (total > 0) {
            int pick = random.nextInt(total);
            for (Weighted<Sound> entry : list) {
                pick -= entry.getWeight();
                if (pick < 0) {
                    return entry.getSound(random);
                }
            }
        }
        return SoundManager.EMPTY_SOUND;
    }
}
