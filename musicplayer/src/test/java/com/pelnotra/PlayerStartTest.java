/*
 * Checks through the host when the player opens: M only in a world with no other screen open, the
 * UI setting choosing the new or legacy player, and Mod Menu always opening the new one. Also
 * checks that X, Escape and M close either player, except that M goes to a focused search box. The
 * P, ], [ and K hotkeys must act with no screen open, and N must set the volume to the keybind
 * level and show the HUD indicator. After each test the screen is cleared and the new UI turned
 * back on, since some tests turn it off.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Through the host: open and close the player, the hotkeys and the Keybind Vol. key. */
class PlayerStartTest extends MusicTest {
    @AfterEach
    void closeTheScreen() {
        Minecraft.getInstance().gui.setScreen(null);
        config().setNewUiEnabled(true);
    }

    @Test
    void mOpensTheUiTheSettingChoosesAndModMenuOpensThePlayer() {
        // M pressed while out of a world must be dropped: after joining and ticking, no screen has
        // opened.
        run("leave", "key M", "tick", "join", "tick");
        assertEquals("none", screen(), "M pressed outside a world is used up, not kept for later");

        // pause opens the game's pause screen, where M opens nothing; Escape closes it so that the
        // next M opens the player.
        run("pause", "key M", "tick");
        assertEquals("net.minecraft.client.gui.screens.PauseScreen", screen(), "M opens nothing over another screen");
        run("key ESCAPE", "key M", "tick");
        assertEquals("com.pelnotra.MusicPlayerScreen", screen(), "M in a world opens the new player");
        assertTrue(text().contains("♫ Music Library"), "the frame shows the player");
        run("key ESCAPE");

        config().setNewUiEnabled(false);
        run("key M", "tick");
        assertEquals("com.pelnotra.MusicPlayerScreenLegacy", screen());
        assertTrue(text().contains("♫ Music Library"), "the frame shows the legacy player");
        // After leaving the world, modmenu opens the new player even though the legacy setting is
        // still on.
        run("key ESCAPE", "leave", "modmenu");
        assertEquals("com.pelnotra.MusicPlayerScreen", screen(), "Mod Menu opens the new player whatever the setting");
    }

    @Test
    void xEscAndMCloseThePlayerButMNotWhileTheSearchBoxHasFocus() {
        run("join", "key M", "tick");
        clickText("X");
        assertEquals("none", screen(), "X closes");

        run("key M", "tick", "key ESCAPE");
        assertEquals("none", screen(), "Esc closes");

        // A second M closes the open player, and that press must not open it again on the
        // following tick.
        run("key M", "tick", "key M", "tick");
        assertEquals("none", screen(), "M closes, and the press does not open the player again");

        run("key M", "tick");
        // With the search box focused by clicking its hint, M is taken as typing, so the player
        // stays open and the box shows what was typed.
        clickText("Search...");
        run("key M", "tick", "type mb");
        assertEquals("com.pelnotra.MusicPlayerScreen", screen(), "M goes to the focused search box");
        assertTrue(text().contains(" mb\n"), "the search box still takes the typing");
        clickText("X");

        // The legacy screen must close by X and by Escape in the same way.
        config().setNewUiEnabled(false);
        run("key M", "tick");
        clickText("X");
        assertEquals("none", screen(), "X closes the legacy player");
        run("key M", "tick", "key ESCAPE");
        assertEquals("none", screen(), "Esc closes the legacy player");
    }

    @Test
    void hotkeysActOnThePlayerWithNoScreenOpen() {
        manager().setMusicFolder(musicDir("alpha.wav", "bravo.mp3", "charlie.flac").toString());
        assertEquals("none", screen());

        // With nothing playing, P starts the first row, alpha; a second P pauses rather than
        // stops.
        run("key P", "tick");
        assertEquals("alpha", manager().getCurrentSong().getTitle(), "P starts the first song");
        assertTrue(manager().getEngine().isPlaying());
        run("key P", "tick");
        assertTrue(manager().getEngine().isPaused(), "P pauses");
        // ] while paused plays the next song, so the engine is playing again.
        run("key RIGHT_BRACKET", "tick");
        assertEquals("bravo", manager().getCurrentSong().getTitle(), "] plays the next song");
        assertTrue(manager().getEngine().isPlaying());
        run("key LEFT_BRACKET", "tick");
        assertEquals("alpha", manager().getCurrentSong().getTitle(), "[ plays the previous song");
        run("key K", "tick");
        assertFalse(manager().getEngine().isActive(), "K stops");
    }

    @Test
    void volumeKeySetsTheKeybindLevelAndShowsTheIndicator() throws InterruptedException {
        // The level is set first and 35% is shown to be absent, so the indicator found later can
        // only come from the N press.
        config().setCustomVolumeKeybindLevel(0.35f);
        assertFalse(text().contains(" 35%"));
        run("key N", "tick");
        assertEquals(0.35f, config().getVolume(), "N sets the player's volume to the Keybind Vol. level");
        Thread.sleep(300); // the indicator slides in from the right edge over 250 ms
        assertTrue(text().contains(" 35%\n"), "the HUD shows the volume indicator");
    }
}
