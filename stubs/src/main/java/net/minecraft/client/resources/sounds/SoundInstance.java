// Stand-in for Minecraft's SoundInstance: a sound to play, resolved to one variant by the sound manager.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getLocation();

    WeighedSoundEvents resolve(SoundManager manager);

    Sound getSound();

    SoundSource getSource();

    float getVolume();

    enum Attenuation {
        NONE, LINEAR
    }
}
