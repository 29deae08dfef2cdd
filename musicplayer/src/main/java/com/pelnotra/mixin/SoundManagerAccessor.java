/*
 * Mixin accessor that, once a SoundManager is cast to this interface, returns its internal
 * SoundEngine for further access.
 */
package com.pelnotra.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for SoundManager's private soundEngine field.
 */
@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    @Accessor("soundEngine")
    SoundEngine overtune$getSoundEngine();
}
