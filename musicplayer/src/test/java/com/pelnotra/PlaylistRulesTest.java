/*
 * Checks, without driving the screen, the Playlist and PlaylistManager rules that the playlist UI
 * tests rest on: saving by name, moving songs by path, and round trips through JSON and M3U
 * export. Three fixed songs are shared by the tests, two local files and one vanilla resource.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The rules of Playlist and PlaylistManager that the playlist jobs rest on. */
class PlaylistRulesTest extends HostTest {
    static final SongInfo ONE = new SongInfo("One", "Ann", "/m/one.mp3", SongInfo.SourceType.LOCAL);
    /**
     * A vanilla song's path is a resource id, not a file path, so export must keep paths that name
     * no file.
     */
    static final SongInfo TWO = new SongInfo("Two", "Bob", "minecraft:music/game/calm1", SongInfo.SourceType.VANILLA);
    static final SongInfo THREE = new SongInfo("Three", "Cy", "/m/three.flac", SongInfo.SourceType.LOCAL);

    @Test
    void savePlaylistAddsOrReplacesTheOneOfTheSameNameInItsPlace() throws IOException {
        PlaylistManager pm = PlaylistManager.getInstance();
        Playlist a = new Playlist("A");
        Playlist b = new Playlist("B");
        pm.savePlaylist(a);
        pm.savePlaylist(b);
        // Saving b a second time must not add a second entry.
        pm.savePlaylist(b);
        Playlist newA = new Playlist("A");
        newA.addSong(ONE);
        // newA has A's name, so it replaces A in first place instead of being appended.
        pm.savePlaylist(newA);
        assertEquals(List.of(newA, b), pm.getPlaylists());
        Path file = configDir().resolve("musicplayer/playlists/A.json");
        // A's file is rewritten with newA's one song.
        assertEquals(List.of("/m/one.mp3"), paths(PlaylistManager.importFromJson(file)));
        pm.deletePlaylist(newA);
        pm.deletePlaylist(b);
    }

    @Test
    void moveSongUpAndDownMatchByPathAndDoNothingAtEitherEnd() {
        Playlist p = new Playlist("P");
        List.of(ONE, TWO, THREE).forEach(p::addSong);
        // Copies show that songs are found by path, not identity; moving the first up or the last
        // down changes nothing.
        p.moveSongUp(copy(ONE));
        p.moveSongDown(copy(THREE));
        assertEquals(List.of(ONE, TWO, THREE), p.getSongs());
        p.moveSongUp(copy(THREE));
        assertEquals(List.of(ONE, THREE, TWO), p.getSongs());
        p.moveSongDown(copy(ONE));
        assertEquals(List.of(THREE, ONE, TWO), p.getSongs());
    }

    @Test
    void importReadsWhatExportWrites() throws IOException {
        // A name with ":" and "/" checks the name is kept inside the JSON, since this file isn't
        // named after it.
        Playlist p = new Playlist("Mix: 1/2");
        List.of(ONE, TWO).forEach(p::addSong);
        p.setCustomCoverPath("/covers/mix.png");
        // Set only to show that export drops it.
        p.setCachedCoverId(Identifier.fromNamespaceAndPath("musicplayer", "playlist_cover/1"));
        Path file = Files.createTempFile("export", ".json");
        PlaylistManager.exportToJson(p, file);
        Playlist back = PlaylistManager.importFromJson(file);
        assertEquals("Mix: 1/2", back.getName());
        assertEquals("/covers/mix.png", back.getCustomCoverPath());
        assertNull(back.getCachedCoverId(), "the cached cover id is not saved");
        assertEquals(List.of("One Ann /m/one.mp3 LOCAL", "Two Bob minecraft:music/game/calm1 VANILLA"),
                back.getSongs().stream().map(s -> s.getTitle() + " " + s.getArtist() + " " + s.getPath() + " " + s.getSource()).toList());

        // .m3u keeps the title and the artist too, a comma in them included.
        Path dir = Files.createTempDirectory("m3u");
        Playlist local = new Playlist("Local");
        // The file is created because import drops entries whose file is missing.
        local.addSong(new SongInfo("One, Two", "Ann", Files.createFile(dir.resolve("one.mp3")).toString(), SongInfo.SourceType.LOCAL));
        PlaylistManager.exportToJson(local, dir.resolve("local.m3u"));
        SongInfo one = M3UHelper.importFromM3U(dir.resolve("local.m3u").toFile()).getSongs().get(0);
        assertEquals("One, Two Ann", one.getTitle() + " " + one.getArtist());
    }

    /**
     * A distinct object with the same fields, so Playlist must match songs by value.
     */
    static SongInfo copy(SongInfo s) {
        return new SongInfo(s.getTitle(), s.getArtist(), s.getPath(), s.getSource());
    }
}
