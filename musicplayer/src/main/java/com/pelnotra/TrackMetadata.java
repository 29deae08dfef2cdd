package com.pelnotra;

/**
 * Hard-coded metadata of a vanilla music file (see MusicMetadataRegistry). displayTitle is the
 * title shown to users. The album must match the built-in art keys after
 * SoundtrackRegistry.albumKey, e.g. "Minecraft: Volume Alpha".
 */
public record TrackMetadata(String displayTitle, String artist, String album) {
}
