/*
 * Record holding one built-in game track's metadata as a PlayableTrack, sorting it into disc or
 * soundtrack and formatting its length.
 */
package com.pelnotra;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public record VanillaTrack(
        String id,
        String title,
        String artist,
        String album,
        int durationSeconds,
        String coverKey,
        Identifier soundIdentifier,
        Identifier resolvedSoundId
) implements PlayableTrack {

    @Override public Identifier soundId() { return soundIdentifier; }
    @Override public TrackSource trackSource() { 
        // Uses the id when no sound identifier is set; a string containing music_disc or record/
        // counts as a disc, anything else as soundtrack.
        String check = soundIdentifier != null ? soundIdentifier.toString() : id;
        if (check.contains("music_disc") || check.contains("record/")) {
            return TrackSource.VANILLA_DISC;
        }
        return TrackSource.VANILLA_SOUNDTRACK;
    }
    @Override public Optional<Identifier> artwork() { return Optional.empty(); }

    public String durationText() {
        // Example: 185 seconds gives 3:05, since only seconds are zero-padded; 3600 gives 60:00.
        int min = durationSeconds / 60;
        int sec = durationSeconds % 60;
        return String.format("%d:%02d", min, sec);
    }
}
