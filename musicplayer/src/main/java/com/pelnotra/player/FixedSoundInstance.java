/*
 * Plays one chosen variant of a music sound event instead of a random one. resolve first lets the
 * parent class pick a variant and keeps it if its location matches resolvedLoc. Otherwise it
 * searches the event's weighted entry list, including nested events, for a Sound with that
 * location and stores it in variantSound. getSound then returns the stored variant, so resolve
 * must run first for the override to take effect. Until then, or when nothing is stored, the
 * parent's choice is used.
 */
package com.pelnotra.player;

import com.pelnotra.DebugLog;
import com.pelnotra.mixin.WeighedSoundEventsAccessor;

import java.util.List;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class FixedSoundInstance extends SimpleSoundInstance {
    private final Identifier resolvedLoc; // Variant path (e.g. music/game/piano2)
    private Sound variantSound; // The resolved variant for this specific instance

    public FixedSoundInstance(Identifier eventId, Identifier resolvedLoc) {
        // Volume and pitch are fixed at 1, with no looping, no delay and no attenuation, and the
        // final true makes the sound relative, so it plays at full level wherever the listener is.
        super(eventId, SoundSource.MUSIC, 1.0f, 1.0f, RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0, true);
        this.resolvedLoc = resolvedLoc;
        DebugLog.info("FixedSoundInstance created: eventId=%s resolvedLoc=%s", eventId, resolvedLoc);
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager sm) {
        try {
            DebugLog.info("FixedSoundInstance.resolve() for variant=%s", resolvedLoc);
            // Let super() find the sound event and pick a variant first
            WeighedSoundEvents wse = super.resolve(sm);
            // A null event is returned unchanged and variantSound is not touched, so getSound
            // keeps deferring to the parent.
            if (wse == null)
                return wse;

            // If super already picked OUR variant, we're golden
            if (sound != null && resolvedLoc.equals(sound.getLocation())) {
                this.variantSound = sound;
                DebugLog.info("resolve: super already picked our variant: %s", sound.getLocation());
                return wse;
            }

            // Otherwise, search THIS WSE for our variant
            Sound found = findSoundInWse(wse);
            if (found != null) {
                this.variantSound = found;
                DebugLog.info("resolve: forced variant to %s", found.getLocation());
                return wse;
            }

            // If we can't find our variant, keep whatever super picked (safety first)
            this.variantSound = sound;
            DebugLog.info("resolve: variant %s not found, keeping: %s", resolvedLoc,
                    sound != null ? sound.getLocation() : "null");
            return wse;
        } catch (Exception e) {
            DebugLog.error("FixedSoundInstance.resolve() failed: %s", e.getMessage());
            // On any exception the parent's resolution is run again and returned, and variantSound
            // keeps whatever value it held when the failure happened.
            return super.resolve(sm);
        }
    }

    @Override
    public Sound getSound() {
        // Return OUR fixed variant instead of whatever super picked
        if (variantSound != null) {
            return variantSound;
        }
        return super.getSound();
    }

    private Sound findSoundInWse(WeighedSoundEvents wse) {
        try {
            // The accessor exposes the event's weighted entry list; a null list or a thrown
            // exception yields null, which sends resolve to its fallback.
            List<Weighted<Sound>> list = ((WeighedSoundEventsAccessor) wse).overtune$getList();
            if (list == null)
                return null;
            return findInList(list);
        } catch (Exception e) {
            DebugLog.error("findSoundInWse: %s", e.getMessage());
            return null;
        }
    }

    private Sound findInList(List<Weighted<Sound>> list) {
        for (Weighted<Sound> entry : list) {
            try {
                // Check if this is nested WeighedSoundEvents (direct instanceof, no getSample
                // call)
                if (entry instanceof WeighedSoundEvents nestedWse) {
                    // A nested event is searched depth-first before later siblings and the first
                    // match wins; if it has no match it is skipped without being sampled.
                    List<Weighted<Sound>> nested = ((WeighedSoundEventsAccessor) nestedWse).overtune$getList();
                    if (nested != null) {
                        Sound s = findInList(nested);
                        if (s != null)
                            return s;
                    }
                    continue;
                }
                // Direct sound entry: Weighted.getSound() takes RandomSource arg
                Sound s = entry.getSound(RandomSource.create());
                // Entries are matched by location only; an entry that throws while being checked
                // is ignored and the loop moves on.
                if (s != null && resolvedLoc.equals(s.getLocation())) {
                    return s;
                }
            } catch (Exception ignored) {
            }
        }
        // Reached when no entry at any depth matches resolvedLoc.
        return null;
    }
}
