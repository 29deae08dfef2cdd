package com.pelnotra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * A named, ordered list of songs, saved by PlaylistManager as one JSON file.
 *
 * <p>Playlists compare by identity: equals and hashCode are not overridden, because playlists are
 * WeakHashMap keys and are matched with == while their content changes.
 */
public class Playlist {
    private String name;
    private List<SongInfo> songs = new ArrayList<>();
    /** Path of a PNG chosen as the cover, or null for the default cover. Saved with the playlist. */
    private String customCoverPath;
    /** Id of the registered cover texture. Transient, so it is never saved; null means reload. */
    private transient Identifier cachedCoverId;

    public Playlist(String name) {
        this.name = name;
    }

    /** For Gson, so a file without a "songs" field still gets an empty list. */
    private Playlist() {
    }

    public String getName() {
        return name;
    }

    /** Only PlaylistManager renames, so it can move the file as well. */
    void setName(String name) {
        this.name = name;
    }

    /** The live list: callers edit it directly. It may hold the same path twice. */
    public List<SongInfo> getSongs() {
        return songs;
    }

    public void addSong(SongInfo song) {
        songs.add(song);
    }

    public String getCustomCoverPath() {
        return customCoverPath;
    }

    public void setCustomCoverPath(String customCoverPath) {
        this.customCoverPath = customCoverPath;
    }

    public Identifier getCachedCoverId() {
        return cachedCoverId;
    }

    public void setCachedCoverId(Identifier cachedCoverId) {
        this.cachedCoverId = cachedCoverId;
    }

    /**
     * Swaps the first song with the same path as the given one with the song above it. Rows of
     * the editor may hold other SongInfo instances, so songs are matched by path. Nothing happens
     * for the first song or a path not in the playlist.
     */
    public void moveSongUp(SongInfo song) {
        int idx = indexOfPath(song.getPath());
        if (idx <= 0) return;
        songs.set(idx, songs.set(idx - 1, songs.get(idx)));
    }

    /** Like moveSongUp, downwards; nothing happens for the last song. */
    public void moveSongDown(SongInfo song) {
        int idx = indexOfPath(song.getPath());
        if (idx < 0 || idx >= songs.size() - 1) return;
        songs.set(idx, songs.set(idx + 1, songs.get(idx)));
    }

    private int indexOfPath(String path) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getPath().equals(path)) return i;
        }
        return -1;
    }
}
