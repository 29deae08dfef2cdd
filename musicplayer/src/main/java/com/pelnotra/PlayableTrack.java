/*
 * Describes a track through read-only accessors for sound id, display metadata, duration, cover
 * key, optional artwork and source kind.
 */
package com.pelnotra;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface PlayableTrack {

    Identifier soundId();
    String title();
    String artist();
    String album();
    int durationSeconds();
    String coverKey();
    Optional<Identifier> artwork();
    TrackSource trackSource();

    enum TrackSource {
        USER_LOCAL,
        VANILLA_SOUNDTRACK,
        VANILLA_DISC
    }

}
