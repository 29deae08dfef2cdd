// Stand-in for Minecraft's SimpleSoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Looping, delay, attenuation and position are taken and ignored: the stand-in engine plays everything once. */
public class SimpleSoundInstance extends AbstractSoundInstance {

    /**
     * Pitch and relative are dropped too; the game's SimpleSoundInstance keeps and returns both.
     */
    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random,
            boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z,
            boolean relative) {
        super(location, source, random);
        this.volume = volume;
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return new SimpleSoundInstance(event.location(), SoundSource.UI, 0.25f, pitch, RandomSource.create(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }

    public static SimpleSoundInstance forMusic(SoundEvent event) {
        return new SimpleSoundInstance(event.location(), SoundSource.MUSIC, 1.0f, 1.0f, RandomSource.create(), false,
                0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }
}
