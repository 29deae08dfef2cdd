/*
 * Checks that the legacy player screen leads to Up Next, Playlists (where a playlist is created
 * and edited), Settings and back, and that the listening stats screen opens from both settings
 * UIs. The library of three songs is set once, in a world. Before each test, any screen is closed,
 * playback is stopped, the main library is restored and the new UI is turned off, so that M opens
 * the legacy class. Tests click drawn text and compare the screen class the host reports.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The legacy UI's screens and the listening stats from both settings UIs. */
class LegacyScreensTest extends MusicTest {
    /**
     * Class name that the host's screen command prints while the legacy player is open; each trip
     * away must come back to it.
     */
    static final String LEGACY = "com.pelnotra.MusicPlayerScreenLegacy";
    static final MusicPlayerManager manager = MusicPlayerManager.getInstance();

    @BeforeAll
    static void library() {
        manager.setMusicFolder(musicDir("alpha.wav", "bravo.mp3", "charlie.flac").toString());
        run("join", "tick");
    }

    @BeforeEach
    void legacyOpen() {
        // With no screen open, M opens the player rather than closing it or doing nothing over
        // another screen.
        Minecraft.getInstance().gui.setScreen(null);
        run("key K", "tick");
        // An earlier test may leave a custom playlist loaded, and then alpha's row would not be in
        // the list.
        if (manager.isUsingCustomPlaylist()) manager.switchToMainLibrary();
        // The setting must be off before M is pressed for the legacy class to open.
        config().setNewUiEnabled(false);
        run("key M", "tick");
        assertEquals(LEGACY, screen());
    }

    @Test
    void upNextPlaylistsAndSettingsOpenAndReturn() throws IOException {
        clickText("alpha");
        // Alpha is playing by now, so the Up Next screen has a queue whose bravo row can be
        // clicked.
        clickText("⋮");
        assertEquals("com.pelnotra.UpNextScreen", screen());
        clickText("bravo");
        assertEquals("bravo", manager.getCurrentSong().getTitle(), "a queue row plays its song");
        assertEquals(LEGACY, screen());

        clickText("☰");
        assertEquals("com.pelnotra.PlaylistListScreen", screen());
        // Clicking the hint text focuses the name box; typing then names the playlist, and New +
        // creates Road, whose ✎ opens the editor.
        clickText("Playlist name...");
        run("type Road");
        clickText("New +");
        clickText("✎");
        assertTrue(text().contains(" ✎ Edit Playlist\n"));
        clickText("charlie");
        clickText("Save");
        assertTrue(text().contains(" ☰ Playlists\n"), "Save returns to the list");
        // Save writes Road.json under the config dir's musicplayer/playlists, and the checked song
        // is stored by its file name.
        assertTrue(Files.readString(configDir().resolve("musicplayer/playlists/Road.json")).contains("charlie.flac"));
        clickText("Done");
        assertEquals(LEGACY, screen());

        clickText("⚙");
        assertEquals("com.pelnotra.MusicSettingsScreen", screen());
        // The folder row's box and Browse go where the row goes: out of view, back, and out of a search's results.
        clickText("▶ Effects");
        // A scroll of -3 at the screen's centre moves the list up past the folder row, and +3
        // brings it back.
        run("scroll 480 300 -3");
        assertFalse(text().contains(" Browse\n"), "the folder row scrolled up under the title");
        run("scroll 480 300 3");
        assertTrue(text().contains(" Browse\n"));
        clickText("Search:");
        run("type volume");
        assertFalse(text().contains(" Browse\n"), "the search hides the folder row");
        // Escape on the settings screen returns to the legacy player, not to the game.
        run("key ESCAPE");
        assertEquals(LEGACY, screen());
    }

    @Test
    void listeningStatsOpenFromEitherSettingsUiAndShowTheTimeListened() {
        // P starts a song so listening time counts; after the 1.1 s sleep a tick records more than
        // a second.
        run("key P", "tick");
        sleep(1100); // listening time follows the clock
        run("tick");

        clickText("⚙");
        clickText("▶ Extras");
        clickText("Open →");
        assertEquals("com.pelnotra.ListeningStatsScreen", screen());
        String stats = text();
        // A little over a second reads as 0:0 followed by a non-zero digit, such as 0:01, and
        // never as 0:00.
        assertTrue(stats.contains(" Total listening time: 0:0") && !stats.contains("time: 0:00"), stats);
        assertTrue(stats.contains(" 1. "), "the most listened song: " + stats);
        clickText("Done");
        assertEquals("com.pelnotra.MusicSettingsScreen", screen());
        // Splitting with limit -1 gives one piece more than the matches, so one Done means the
        // returning screen did not add its widgets again.
        assertEquals(1, text().split(" Done\n", -1).length - 1, "the screen shown again draws its widgets once");

        // The same stats screen is reached from the new UI's settings panel by filtering for
        // Listening; Escape then returns to the new player.
        Minecraft.getInstance().gui.setScreen(null);
        config().setNewUiEnabled(true);
        run("key M", "tick");
        clickText("⚙");
        clickText("Filter...");
        run("type Listening");
        clickText("Open →");
        assertEquals("com.pelnotra.ListeningStatsScreen", screen());
        assertFalse(text().contains("time: 0:00"));
        run("key ESCAPE");
        assertEquals("com.pelnotra.MusicPlayerScreen", screen());
    }
}
