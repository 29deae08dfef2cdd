package com.pelnotra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.pelnotra.config.MusicPlayerConfig;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Keeps the user's playlists in memory and saves each one as
 * {@code <config dir>/musicplayer/playlists/<name>.json}.
 *
 * <p>The same Playlist instances are handed out for the whole session, because callers compare
 * them with ==. A playlist file holds the same JSON that exportToJson writes.
 */
public class PlaylistManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static PlaylistManager instance;

    private final Path directory;
    private final List<Playlist> playlists = new ArrayList<>();

    private PlaylistManager() {
        directory = FabricLoader.getInstance().getConfigDir().resolve("musicplayer").resolve("playlists");
        loadAll();
    }

    /** The first call reads every playlist file. */
    public static synchronized PlaylistManager getInstance() {
        if (instance == null) instance = new PlaylistManager();
        return instance;
    }

    /**
     * Files are read in name order, so the list order is the same after every restart. A file
     * that cannot be read is skipped.
     */
    private void loadAll() {
        if (!Files.isDirectory(directory)) return;
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
            for (Path file : stream) files.add(file);
        } catch (IOException e) {
            DebugLog.error("Could not list playlists in %s: %s", directory, e);
            return;
        }
        Collections.sort(files);
        for (Path file : files) {
            try {
                Playlist p = importFromJson(file);
                if (p != null) playlists.add(p);
            } catch (IOException | JsonParseException e) {
                DebugLog.error("Could not read playlist %s: %s", file, e);
            }
        }
        DebugLog.info("Loaded %d playlists from %s", playlists.size(), directory);
    }

    /** The live, ordered list; the same instances on every call. */
    public List<Playlist> getPlaylists() {
        return playlists;
    }

    /**
     * Adds the playlist, or replaces the one with the same name in its place, then writes its
     * file. A playlist already in the list is only written again (after an edit or a rename).
     */
    public void savePlaylist(Playlist playlist) {
        if (playlist instanceof MusicPlayerManager.LikedSongs) {
            // The Liked view writes no file: a song taken out of it (Remove from Playlist) is unliked.
            for (SongInfo song : MusicPlayerManager.getInstance().buildLikedSongsPlaylist().getSongs()) {
                if (playlist.getSongs().stream().noneMatch(s -> s.getPath().equals(song.getPath()))) {
                    MusicPlayerConfig.getInstance().unlikeSong(song.getPath());
                }
            }
            return;
        }
        int sameName = -1;
        for (int i = 0; i < playlists.size(); i++) {
            Playlist other = playlists.get(i);
            if (other != playlist && other.getName().equals(playlist.getName())) { sameName = i; break; }
        }
        if (playlists.contains(playlist)) {
            // A rename onto another playlist's name: that one's file is overwritten below.
            if (sameName >= 0) playlists.remove(sameName);
        } else if (sameName >= 0) {
            playlists.set(sameName, playlist);
        } else {
            playlists.add(playlist);
        }
        try {
            Files.createDirectories(directory);
            writeJson(playlist, fileFor(playlist.getName()));
        } catch (IOException e) {
            // Printed even without debug logs: the edit is lost at the next restart.
            e.printStackTrace();
        }
    }

    /**
     * Removes the playlist and its file. If the player was playing it, the player goes back to
     * the main library.
     */
    public void deletePlaylist(Playlist playlist) {
        playlists.remove(playlist);
        try {
            Files.deleteIfExists(fileFor(playlist.getName()));
        } catch (IOException e) {
            DebugLog.error("Could not delete playlist file of %s: %s", playlist.getName(), e);
        }
        MusicPlayerManager manager = MusicPlayerManager.getInstance();
        if (manager.getCurrentCustomPlaylist() == playlist) manager.switchToMainLibrary();
    }

    /** Moves the playlist to a file under its new name. */
    public void renamePlaylist(Playlist playlist, String newName) {
        try {
            Files.deleteIfExists(fileFor(playlist.getName()));
        } catch (IOException e) {
            DebugLog.error("Could not delete playlist file of %s: %s", playlist.getName(), e);
        }
        playlist.setName(newName);
        savePlaylist(playlist);
    }

    /**
     * Writes the playlist as JSON, or as M3U (through M3UHelper) when the path ends in ".m3u",
     * matching how Import picks the reader. A failed M3U export throws, so the caller shows no
     * "Exported" message.
     */
    public static void exportToJson(Playlist playlist, Path path) throws IOException {
        if (path.getFileName().toString().toLowerCase().endsWith(".m3u")) {
            if (!M3UHelper.exportToM3U(playlist, path.toFile())) {
                throw new IOException("M3U export failed: " + path);
            }
            return;
        }
        writeJson(playlist, path);
    }

    /**
     * Reads what exportToJson writes. Returns null for an empty file; malformed JSON throws
     * JsonParseException.
     */
    public static Playlist importFromJson(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Playlist.class);
        }
    }

    private static void writeJson(Playlist playlist, Path path) throws IOException {
        Files.writeString(path, GSON.toJson(playlist), StandardCharsets.UTF_8);
    }

    /**
     * Characters that file systems refuse become underscores; everything else, including
     * spaces, is kept, so the file name reads like the playlist name.
     */
    private Path fileFor(String name) {
        return directory.resolve(name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_") + ".json");
    }
}
