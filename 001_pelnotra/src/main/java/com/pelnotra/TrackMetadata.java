package com.pelnotra;

/**
 * Hard-coded metadata of a vanilla music file (see MusicMetadataRegistry). The album must match
 * the built-in art keys after SoundtrackRegistry.albumKey, e.g. "Minecraft: Volume Alpha".
 */
public record TrackMetadata(String title, String artist, String album) {

    /** The title shown to users. */
    public String displayTitle() {
        return title;
    }
}
