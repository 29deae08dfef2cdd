/*
 * Lists playable audio files in a music folder under the loader's config directory and keeps a
 * current index into that list. The constructor creates the folder and loads the names, and
 * callers resolve an index to a full path.
 */
package com.pelnotra;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public class TrackManager {
    private static final Path MUSIC_DIR = FabricLoader.getInstance().getConfigDir()
            .resolve("musicplayer").resolve("music");
    private final List<String> tracks = new ArrayList<>();
    private int current = 0;

    public TrackManager() {
        // If the folder cannot be created, listing it fails as well and the track list stays
        // empty.
        try { Files.createDirectories(MUSIC_DIR); } catch (Exception e) {}
        loadTracks();
    }

    public void loadTracks() {
        tracks.clear();
        try (Stream<Path> paths = Files.list(MUSIC_DIR)) {
            // Only bare file names are kept, matched case-sensitively on four extensions, in
            // whatever order Files.list returns them.
            paths.filter(Files::isRegularFile)
                    .map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".mp3") || n.endsWith(".ogg") ||
                            n.endsWith(".wav") || n.endsWith(".m4a"))
                    .forEach(tracks::add);
        } catch (Exception e) {}
    }

    public List<String> getTracks() { return tracks; }
    public Path getDir() { return MUSIC_DIR; }

    public Path getTrackPath(int index) {
        if (tracks.isEmpty() || index < 0 || index >= tracks.size()) return null;
        return MUSIC_DIR.resolve(tracks.get(index));
    }

    public int getCurrent() { return current; }
    /**
     * Wraps into range, so with 5 tracks -1 gives 4 and 5 gives 0; the list must be non-empty,
     * since floorMod by zero throws.
     */
    public void setCurrent(int index) { current = Math.floorMod(index, tracks.size()); }
    public String getCurrentName() { return tracks.isEmpty() ? "No tracks" : tracks.get(current); }
}
