/*
 * Drives the music player's screen through host commands and checks likes and playlists end to
 * end, through both PlaylistManager state and the JSON files under the config dir. Each test opens
 * the player, reads the drawn text of the frame, finds a text by exact match or by its row, and
 * clicks just inside it. The four-song library is loaded once before all tests. After each test
 * the dialog answer is cleared, the screen is closed, the main library is restored and every
 * playlist is deleted, so no test sees another's playlists.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.pelnotra.config.MusicPlayerConfig;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Likes and playlists through the new UI: like, create, delete, export, import and edit. File dialogs are answered by
 * the host's dialog command (stubs/zenity).
 */
class PlaylistJobsTest extends MusicTest {
    /**
     * Shared singletons; their state outlives each test, which is why close() resets them.
     */
    static final MusicPlayerConfig CFG = MusicPlayerConfig.getInstance();
    static final PlaylistManager PM = PlaylistManager.getInstance();
    /**
     * The music folder, set once; export and image files are written as its siblings.
     */
    static Path music;
    /**
     * The library as read after the folder was set; song() looks titles up here.
     */
    static List<SongInfo> library;

    @BeforeAll
    static void musicFolder() {
        music = musicDir("alpha.wav", "bravo.mp3", "charlie.flac", "delta.m4a");
        MusicPlayerManager.getInstance().setMusicFolder(music.toString());
        // Read only after setMusicFolder, so the list reflects this folder's files.
        library = MusicPlayerManager.getInstance().getPlaylist();
    }

    static void open() {
        // Joins a world, presses M to open the player and advances one tick before any frame is
        // read.
        run("join", "key M", "tick");
    }

    @AfterEach
    void close() throws IOException {
        // Clears the dialog answer so a path left by one test can't answer a later test's dialog.
        answer("");
        Minecraft.getInstance().gui.setScreen(null);
        MusicPlayerManager.getInstance().switchToMainLibrary();
        // Iterates a copy, so deleting can't disturb the list that forEach walks.
        List.copyOf(PM.getPlaylists()).forEach(PM::deletePlaylist);
    }

    @Test
    void likeAndUnlikeSongsWithTheHeart() {
        open();
        // Element 2 of the matched line is its text: the number drawn on the Liked Songs row, 0
        // before any like.
        assertEquals("0", onRow("♥ Liked Songs", t -> t.matches("\\d+"))[2]);
        // The heart on a song's row toggles that song's like.
        click(onRow("alpha", "♥"::equals));
        click(onRow("charlie", "♥"::equals));
        assertTrue(CFG.isLiked(song("alpha").getPath()));
        assertEquals("2", onRow("♥ Liked Songs", t -> t.matches("\\d+"))[2], "the sidebar counts the likes");

        click(find("♥ Liked Songs"));
        String list = text();
        // A leading space and trailing newline match a whole drawn text, so "alpha" can't match
        // inside a longer one.
        assertTrue(list.contains(" alpha\n") && list.contains(" charlie\n") && !list.contains(" bravo\n"), list);
        click(onRow("alpha", "♥"::equals));
        assertFalse(CFG.isLiked(song("alpha").getPath()));
        assertEquals("1", onRow("♥ Liked Songs", t -> t.matches("\\d+"))[2]);
        // Button 1 at x 200, 3 px below charlie's text, opens the menu that holds "Remove from
        // Playlist".
        run("click 200 " + (Integer.parseInt(find("charlie")[1]) + 3) + " 1");
        click(find("Remove from Playlist"));
        assertFalse(CFG.isLiked(song("charlie").getPath()), "Remove in the Liked view unlikes");
        assertFalse(Files.exists(playlistFile("Liked Songs")), "and writes no playlist");
    }

    @Test
    void createAPlaylistWithNewPlusButNotWithABlankName() {
        open();
        click(find("☰"));
        // New + is clicked with the name box still empty.
        click(find("New +"));
        assertTrue(PM.getPlaylists().isEmpty(), "a blank name creates nothing");
        click(find("Playlist name..."));
        run("type Road Mix");
        click(find("New +"));
        assertEquals("Road Mix", PM.getPlaylists().get(0).getName());
        assertTrue(Files.isRegularFile(playlistFile("Road Mix")));
        String frame = text();
        // After creation the sidebar lists the playlist and the name box is back to its
        // placeholder.
        assertTrue(frame.contains(" ☰ Road Mix\n") && frame.contains(" Playlist name...\n"), frame);
    }

    @Test
    void deleteThePlayingPlaylist() {
        // Saved before open(), so the sidebar shows it from the start.
        Playlist old = playlist("Old Mix", "alpha");
        open();
        assertTrue(text().contains(" ☰ Old Mix\n"));
        // The Minecraft list is shown first, so ▶ is pressed while another source is on screen.
        click(find("▷ Minecraft"));
        click(find("☰"));
        click(onRow("Old Mix", "▶"::equals));
        assertEquals(old, MusicPlayerManager.getInstance().getCurrentCustomPlaylist());
        String rows = text();
        assertTrue(rows.contains(" alpha\n") && !rows.contains(" bravo\n") && !rows.contains(" Pigstep\n"),
                "the rows show the playlist, also when ▶ was pressed over the Minecraft list:\n" + rows);
        click(find("☰"));
        // × on the playing playlist deletes it and its file and falls back to the main library.
        click(onRow("Old Mix", "×"::equals));
        assertTrue(PM.getPlaylists().isEmpty());
        assertFalse(Files.exists(playlistFile("Old Mix")));
        assertFalse(MusicPlayerManager.getInstance().isUsingCustomPlaylist(), "back to the main library");
        assertFalse(text().contains("Old Mix"));
        click(find("☰"));
        assertTrue(text().contains(" bravo\n"), "the rows show the library again");
    }

    @Test
    void exportAPlaylistToJsonAndToM3u() throws IOException {
        playlist("Trip", "alpha", "bravo");
        // Export targets are siblings of the music folder, not inside it.
        Path json = music.resolveSibling(music.getFileName() + "-trip.json");
        Path m3u = music.resolveSibling(music.getFileName() + "-trip.m3u");
        open();
        click(find("☰"));
        // The answer is set before the click that opens the dialog; the extension given there
        // picks JSON here and M3U below.
        answer(json.toString());
        click(onRow("Trip", "⇩"::equals));
        Playlist back = PlaylistManager.importFromJson(json);
        assertEquals("Trip", back.getName());
        assertEquals(List.of(song("alpha").getPath(), song("bravo").getPath()), paths(back));

        answer(m3u.toString());
        click(onRow("Trip", "⇩"::equals));
        // Each song becomes an #EXTINF line with duration -1 and "artist - title", then its path;
        // library songs carry the artist "Local File".
        assertEquals(List.of("#EXTM3U", "#EXTINF:-1,Local File - alpha", song("alpha").getPath(), "#EXTINF:-1,Local File - bravo",
                song("bravo").getPath()), Files.readAllLines(m3u));
    }

    @Test
    void importFromJsonAndM3uButNotAFailedOrEmptyImport() throws IOException {
        Playlist exported = new Playlist("From Json");
        exported.addSong(song("charlie"));
        PlaylistManager.exportToJson(exported, music.resolve("a.json"));
        // The M3U holds an absolute path, a missing file and a relative name; empty.m3u holds only
        // a missing file, and broken.json is malformed.
        Files.writeString(music.resolve("mix.m3u"), "#EXTM3U\n#EXTINF:-1,Some Artist - Song Title\n"
                + song("alpha").getPath() + "\nmissing.mp3\nbravo.mp3\n");
        Files.writeString(music.resolve("empty.m3u"), "#EXTM3U\nmissing.mp3\n");
        Files.writeString(music.resolve("broken.json"), "{");
        open();
        click(find("☰"));
        for (String file : new String[] {"a.json", "mix.m3u", "empty.m3u", "broken.json"}) {
            answer(music.resolve(file).toString());
            click(find("Import"));
        }
        // Only two playlists result: the empty and broken imports add nothing, and an M3U's
        // playlist takes its file name without the extension.
        assertEquals(List.of("From Json", "mix"), PM.getPlaylists().stream().map(Playlist::getName).toList());
        assertEquals(List.of(song("charlie").getPath()), paths(PM.getPlaylists().get(0)));
        Playlist mix = PM.getPlaylists().get(1);
        // The missing entry is dropped, and the relative bravo.mp3 resolves against the M3U's own
        // folder.
        assertEquals(List.of(song("alpha").getPath(), song("bravo").getPath()), paths(mix));
        // The #EXTINF text after the comma is split on " - " into artist and title for the path
        // that follows it.
        assertEquals("Song Title", mix.getSongs().get(0).getTitle());
        assertEquals("Some Artist", mix.getSongs().get(0).getArtist());
        assertTrue(text().contains(" ☰ mix\n"));
        assertTrue(Files.isRegularFile(playlistFile("mix")));
    }

    @Test
    void editAPlaylistRenameCheckRangesReorderAndSave() throws IOException {
        playlist("Edit Me", "alpha");
        open();
        click(find("☰"));
        click(onRow("Edit Me", "✎"::equals));
        click(find("Edit Me"));
        // END, then seven backspaces, erase all seven characters of "Edit Me" before the new name
        // is typed.
        run("key END");
        for (int i = 0; i < 7; i++) run("key BACKSPACE");
        run("type Road Trip");
        click(find("bravo"));                                   // an unchecked row checks itself
        run(checkbox("delta") + " 0 shift");                    // bravo..delta checked
        click(onRow("delta", "▲"::equals));                     // alpha bravo delta charlie
        click(onRow("alpha", "▼"::equals));                     // bravo alpha delta charlie
        String[] charlie = find("charlie");
        int y = Integer.parseInt(charlie[1]) + 3;
        // A 32 px upward drag moves charlie two places, past delta and alpha.
        run("drag 400 " + y + " 400 " + (y - 32));              // bravo charlie alpha delta
        run(checkbox("delta"));                                 // unchecks delta
        click(find("Save"));

        Playlist p = PM.getPlaylists().get(0);
        assertEquals("Road Trip", p.getName());
        // Only checked songs are saved, in the panel's order, so the unchecked delta is left out.
        assertEquals(List.of("bravo", "charlie", "alpha"), p.getSongs().stream().map(SongInfo::getTitle).toList());
        assertEquals(paths(p), paths(PlaylistManager.importFromJson(playlistFile("Road Trip"))));
        // Renaming writes the new file and removes the old one.
        assertFalse(Files.exists(playlistFile("Edit Me")));
        assertTrue(text().contains(" ☰ Road Trip\n"));
        assertFalse(text().contains(" delta\n"), "the rows show the saved playlist");
    }

    @Test
    void editAPlaylistWithSongsFromAnotherPlaylistAndAnExtraFolder() throws IOException {
        // A nested copy of alpha in a folder beside the music folder, so echo is found only if
        // subfolders are scanned.
        Path extra = Files.createTempDirectory(music.getParent(), "extra");
        Files.createDirectories(extra.resolve("sub"));
        Files.copy(music.resolve("alpha.wav"), extra.resolve("sub/echo.wav"));
        Playlist other = playlist("Other");
        // golf's file is never created; the song is added straight to Other, not found by a scan.
        other.addSong(new SongInfo("golf", "Local File", music.resolve("golf.wav").toString(), SongInfo.SourceType.LOCAL));
        Playlist edited = playlist("Edit Me", "alpha");
        open();
        click(find("☰"));
        click(onRow("Edit Me", "✎"::equals));
        click(find("Other"));
        click(find("golf"));
        click(find("Save"));
        // Saving appends the newly checked song after the existing one, on the same Playlist
        // object the test holds.
        assertEquals(List.of("alpha", "golf"), edited.getSongs().stream().map(SongInfo::getTitle).toList());

        click(find("☰"));
        click(onRow("Edit Me", "✎"::equals));
        // The answer ends in "/", but the assert below expects the stored path without it.
        answer(extra + "/");
        click(find("+"));
        assertEquals(List.of(extra.toString()), CFG.getFolderPaths(), "the extra folder is kept in the config");
        click(find("echo"));
        click(find("Save"));
        assertEquals(List.of("alpha", "golf", "echo"), edited.getSongs().stream().map(SongInfo::getTitle).toList());
        // The folder list lives in the shared config, so it is emptied here.
        CFG.setFolderPaths(List.of());
    }

    @Test
    void setAPngCoverRefuseANonPngAndResetIt() throws IOException {
        Playlist p = playlist("Covered", "alpha");
        Path jpg = music.resolveSibling(music.getFileName() + "-blue.jpg");
        Path png = music.resolveSibling(music.getFileName() + "-red.png");
        // Solid-color images; the helper takes the RGB, the format and the target path.
        image(0x0000FF, "jpg", jpg);
        image(0xFF0000, "png", png);
        open();
        click(find("☰"));
        click(onRow("Covered", "✎"::equals));
        answer(jpg.toString());
        click(find("Set Cover"));
        // The JPEG's own pixel is read back, since lossy compression may shift its color.
        assertNotEquals(ImageIO.read(jpg.toFile()).getRGB(4, 4), coverPixel(), "a JPEG is not shown as the cover");
        answer(png.toString());
        click(find("Set Cover"));
        // 0xFFFF0000 is the red PNG's color with full alpha, as getRGB returns ARGB.
        assertEquals(0xFFFF0000, coverPixel());
        assertEquals(png.toString(), PlaylistManager.importFromJson(playlistFile("Covered")).getCustomCoverPath());
        Path green = image(0x00FF00, "png", music.resolveSibling(music.getFileName() + "-green.png"));
        answer(green.toString());
        click(find("Set Cover"));
        assertEquals(0xFF00FF00, coverPixel(), "a second cover replaces the first");
        click(find("Reset Cover"));
        // After reset the pixel is no longer red; the default cover's color isn't pinned.
        assertNotEquals(0xFFFF0000, coverPixel());
        assertNull(p.getCustomCoverPath());
        assertNull(PlaylistManager.importFromJson(playlistFile("Covered")).getCustomCoverPath());
    }

    /** The middle pixel of the playlist's 14 px cover in the sidebar, left of its "☰ Covered" row. */
    static int coverPixel() {
        String[] row = find("☰ Covered");
        // 12 px left of the row text's x and 6 px below its y falls in the middle of the cover
        // drawn left of the row.
        return frame().getRGB(Integer.parseInt(row[0]) - 12, Integer.parseInt(row[1]) + 6);
    }

    /** Saves a playlist of the named library songs. */
    static Playlist playlist(String name, String... titles) {
        Playlist p = new Playlist(name);
        for (String t : titles) p.addSong(song(t));
        // savePlaylist keeps this object in the manager, so songs added to it later show in the
        // UI.
        PM.savePlaylist(p);
        return p;
    }

    static SongInfo song(String title) {
        // orElseThrow throws NoSuchElementException when no library song has the title, failing
        // the test.
        return library.stream().filter(s -> s.getTitle().equals(title)).findFirst().orElseThrow();
    }

    static Path playlistFile(String name) {
        // A playlist's file is named after it, so "Road Mix" maps to "Road Mix.json".
        return configDir().resolve("musicplayer/playlists/" + name + ".json");
    }

    /** The drawn text {x, y, text} that equals {@code text}. */
    static String[] find(String text) {
        for (String line : text().split("\n")) {
            // Each frame line is "x y text"; the limit of 3 keeps spaces inside the text, so "Road
            // Mix" stays one field.
            String[] p = line.split(" ", 3);
            if (p.length == 3 && p[2].equals(text)) return p;
        }
        // fail always throws; returning it just ends the method with the right type.
        return fail("no '" + text + "' in the frame:\n" + text());
    }

    /** Another text drawn on the same row (within 6 px in y) as {@code rowText}. */
    static String[] onRow(String rowText, Predicate<String> target) {
        // The row's y is that of the first exact match; with alpha at y 40, a ♥ at y 44 is on its
        // row and one at y 47 is not.
        int y = Integer.parseInt(find(rowText)[1]);
        for (String line : text().split("\n")) {
            String[] p = line.split(" ", 3);
            if (p.length == 3 && !p[2].equals(rowText) && target.test(p[2]) && Math.abs(Integer.parseInt(p[1]) - y) <= 6) {
                return p;
            }
        }
        return fail("nothing on the row of '" + rowText + "':\n" + text());
    }

    /** A click on the checkbox of a song row in the edit panel: the right end of the row, 10 px left of "← Back"'s end. */
    static String checkbox(String title) {
        // right is where "← Back" ends: its x plus its width in the game font; the click lands 15
        // px left of that, 3 px below the song's text.
        int right = Integer.parseInt(find("← Back")[0]) + Minecraft.getInstance().font.width("← Back");
        return "click " + (right - 15) + " " + (Integer.parseInt(find(title)[1]) + 3);
    }

    static void click(String[] line) {
        // 2 px right and 3 px down from a text's origin lands inside its drawn glyphs.
        run("click " + (Integer.parseInt(line[0]) + 2) + " " + (Integer.parseInt(line[1]) + 3));
    }
}
