package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnotra.theme.ColorTheme;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The new UI's widgets on the test songs, at 960x540: the progress bar spans x 149..862 at y 490..496 and the
 * volume slider x 870..950 at y 510..522.
 */
class PlayerWidgetsTest extends MusicTest {
    static final MusicPlayerManager manager = MusicPlayerManager.getInstance();

    @BeforeAll
    static void library() {
        manager.setMusicFolder(musicDir("alpha.wav", "bravo.mp3", "charlie.flac", "delta.m4a",
                "echo with a title much too long for a row of the playlist editor, which cuts it short of the box.wav=alpha.wav").toString());
        run("join", "tick");
    }

    /** Each test starts from the game with nothing playing, on the library. */
    @BeforeEach
    void closed() {
        Minecraft.getInstance().gui.setScreen(null);
        run("key K", "tick");
        if (manager.isUsingCustomPlaylist()) manager.switchToMainLibrary();
        run("key M", "tick");
    }

    /** Position of the last text drawn that equals {@code label} with y in minY..maxY (rows draw after the hero). */
    static int[] at(String label, int minY, int maxY) {
        int[] found = null;
        for (String line : text().split("\n")) {
            String[] p = line.split(" ", 3);
            int y = p.length == 3 ? Integer.parseInt(p[1]) : -1;
            if (p.length == 3 && p[2].equals(label) && y >= minY && y <= maxY) {
                found = new int[] {Integer.parseInt(p[0]), y};
            }
        }
        if (found == null) throw new AssertionError("no text '" + label + "' in the frame:\n" + text());
        return found;
    }

    static void click(String label) {
        int[] p = at(label, 0, 540);
        run("click " + (p[0] + 2) + " " + (p[1] + 3));
    }

    /** Clicks the control {@code symbol} on the Playlists panel row named {@code name}. */
    static void rowAction(String name, String symbol) {
        int y = at(name, 40, 480)[1];
        run("click " + (at(symbol, y, y + 10)[0] + 2) + " " + (y + 6));
    }

    /** Whether the FlatButton whose label is drawn at p shows the highlight fill (left of its label). */
    static boolean highlighted(int[] p) {
        run("move 0 300");
        return frame().getRGB(p[0] - 2, p[1] + 1) == ColorTheme.DARK.listSelected();
    }

    @Test
    void everyNewUiButtonResponds() {
        // What ⏮ ▶/⏸ ⏭ ⇆ ↻ and the speed dropdown do: PlaybackTest; X: PlayerStartTest.
        int[] shuffle = at("⇆", 0, 540);
        assertFalse(highlighted(shuffle));
        click("⇆");
        assertTrue(highlighted(shuffle), "an enabled shuffle is highlighted");
        click("⇆");
        assertFalse(highlighted(shuffle));

        click("☰");
        assertTrue(text().contains(" ☰ Playlists\n"));
        click("⋮");
        assertTrue(text().contains(" ⋮ Up Next\n"));
        click("⚙");
        assertTrue(text().contains(" ⚙ Settings\n"));
        // A resize builds the screen again, the open panel's widgets with it, and the song list stays hidden.
        Minecraft.getInstance().gui.screen().init(Minecraft.getInstance(), 960, 540);
        assertTrue(text().contains(" Filter...\n") && !text().contains(" alpha\n"), "the panel is built again over a hidden list");
    }

    @Test
    void clickingOrDraggingTheProgressBarSeeks() {
        click("alpha");
        await(() -> manager.getEngine().getDurationMs() > 0, "the engine knows the duration once the file is open");
        run("click " + (149 + 713 * 3 / 4) + " 493");
        long pos = manager.getEngine().getPositionMs();
        assertTrue(pos >= 1450 && pos < 2000, "a click at 3/4 seeks the 2 s song to 1.5 s, at " + pos);
        run("drag " + (149 + 713 / 10) + " 493 " + (149 + 713 / 2) + " 493");
        pos = manager.getEngine().getPositionMs();
        assertTrue(pos >= 950 && pos < 1450, "a drag to the middle seeks to 1 s, at " + pos);
        // Seeking a Minecraft track: VanillaTracksTest.playPauseNextPreviousVolumeAndSeekActOnTheTrack.
    }

    @Test
    void theVolumeSliderSetsTheVolumeAndShowsTheIndicator() throws InterruptedException {
        run("drag 890 516 910 516");
        assertEquals(0.5f, manager.getConfig().getVolume(), 0.02f);
        Thread.sleep(300); // the card slides in for 250 ms
        String frame = text();
        assertTrue(frame.contains(" Volume\n") && frame.contains(" 50%\n"), "the indicator card shows the level:\n" + frame);
        manager.getConfig().setVolume(1f);
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // echo's title cut to fit must not hang the frame
    void everyPlaylistsPanelRowActionWorks() throws IOException {
        // What each action does to the playlist and its file: PlaylistJobsTest.
        Path exported = Files.createTempDirectory("export").resolve("out.json");
        answer(exported.toString());
        PlaylistManager.getInstance().savePlaylist(new Playlist("Mix"));
        PlaylistManager.getInstance().savePlaylist(new Playlist("Gone Before"));
        click("☰");
        rowAction("Mix", "⇩");
        assertTrue(Files.readString(exported).contains("\"Mix\""), "exported through the dialog");

        // Edit: the active source tab is highlighted.
        rowAction("Mix", "✎");
        assertTrue(text().contains(" ✎ Edit Playlist\n"));
        assertTrue(text().contains(" echo with a title much too long for a row of the playlist editor, which cuts it s..\n"),
                "echo's title is cut short of its checkbox");
        assertTrue(highlighted(at("All Songs", 0, 540)));
        click("Gone Before");
        assertTrue(highlighted(at("Gone Before", 0, 540)) && !highlighted(at("All Songs", 0, 540)));
        click("All Songs");
        click("alpha");
        click("Save");
        assertTrue(text().contains(" ☰ Gone Before\n"), "the sidebar shows a name that fits beside its count whole");

        click("☰");
        rowAction("Gone Before", "×");
        assertFalse(text().contains(" Gone Before\n"), "the row is gone");
        rowAction("Mix", "▶");
        assertEquals("Mix", manager.getCurrentCustomPlaylist().getName());
        assertFalse(text().contains(" ☰ Playlists\n"), "play closes the panel");
    }

    @Test
    void builtInCoversAndTheFallbackCoverDraw() {
        // Built-in covers as drawn: VanillaTracksTest.builtInAlbumCoversShowForMinecraftAlbums.
        Playlist art = new Playlist("Art");
        art.addSong(manager.getPlaylist().get(0));
        PlaylistManager.getInstance().savePlaylist(art);
        manager.loadCustomPlaylist(art);
        Minecraft.getInstance().gui.setScreen(null);
        run("key M", "tick");
        // The 44 px cover header at x 149, y 32 is a 2x2 grid of fallback covers: alpha has no art.
        assertEquals(0xFF606060, frame().getRGB(160, 40), "cover_fallback.png");
        PlaylistManager.getInstance().deletePlaylist(art);
    }

    @Test
    void turningTrackEqOffHidesTheRowBars() {
        click("alpha");
        run("tick");
        assertTrue(greenLeftOf(at("alpha", 0, 540)), "the playing row shows the EQ bars");
        click("⚙");
        click("Filter...");
        run("type Track EQ");
        click("ON"); // the row's value; the filter box above also shows "Track EQ"
        assertFalse(manager.getConfig().isMiniVisualizerEnabled());
        click("⚙");
        assertFalse(greenLeftOf(at("alpha", 0, 540)), "no bars while Track EQ is off");
        manager.getConfig().setMiniVisualizerEnabled(true);
    }

    /** Whether the row whose title is drawn at t has the bars' green between the list's left edge and the title. */
    static boolean greenLeftOf(int[] t) {
        BufferedImage img = frame();
        for (int x = 141; x < t[0]; x++) {
            for (int y = t[1] - 2; y < t[1] + 9; y++) {
                if (img.getRGB(x, y) == 0xFF55FF55) return true;
            }
        }
        return false;
    }
}
