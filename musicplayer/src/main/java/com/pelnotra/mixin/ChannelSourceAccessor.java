package com.pelnotra.mixin;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessor exposing Channel's private "source" (OpenAL source ID) field. */
@Mixin(Channel.class)
public interface ChannelSourceAccessor {
	/**
	 * The name must match Channel's private field exactly, or the mixin fails to apply.
	 */
	@Accessor("source")
	int musicplayer$getSource();
}
