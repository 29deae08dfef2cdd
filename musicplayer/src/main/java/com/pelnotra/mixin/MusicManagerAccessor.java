package com.pelnotra.mixin;

import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Cast a MusicManager to this interface to write its private nextSongDelay field.
 */
@Mixin(MusicManager.class)
public interface MusicManagerAccessor {

    /**
     * Set the countdown until the next vanilla background song would play.
     */
    @Accessor("nextSongDelay")
    void setNextSongDelay(int ticks);
}
