/*
 * Checks how tracks started from the Minecraft source and vanilla's own background music take
 * turns. The tests drive the host tick by tick and read its sound list through
 * VanillaTracksTest.music() and playing(). Each test stops its track with key K when done, and
 * vanilla's music is expected back about 100 ticks after that stop.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 62–64: how the player and vanilla's MusicManager (through MusicManagerMixin) share the music. */
class VanillaMusicMixinTest extends MusicTest {

    @BeforeEach
    void minecraftSourceInAWorld() {
        // Reuses VanillaTracksTest's setup by calling it on a new instance. That setup stops the
        // vanilla player, closes any screen, joins a world and opens the Minecraft source.
        new VanillaTracksTest().openMinecraftSource();
    }

    @Test
    void vanillaMusicStaysQuietUnderATrackAndReturnsAbout100TicksAfterItStops() {
        clickText("Pigstep"); // the first row: the list's tracks last past tick 300
        // The menu schedules vanilla music within 600 ticks, so it would start over the track here.
        run("key ESCAPE", "leave", "tick");
        // playing() runs each tick because it asserts that there is exactly one music sound, so
        // the loop fails if vanilla starts a second sound over the track.
        for (int i = 0; i < 650; i++) {
            // Key P pauses the track at tick 300, which leaves 350 ticks of pause.
            if (i == 300) run("key P");
            run("tick");
            VanillaTracksTest.playing();
        }
        assertTrue(VanillaTracksTest.music().contains(" paused "), "paused for the last 350 ticks");

        run("join", "key K", "tick");
        assertEquals("", VanillaTracksTest.music());
        int ticks = 0;
        // Counts ticks until any music sound appears. The cap of 300 ends the loop if none does,
        // and the check below wants 95 to 105.
        while (VanillaTracksTest.music().isEmpty() && ticks < 300) {
            run("tick");
            ticks++;
        }
        assertTrue(ticks >= 95 && ticks <= 105, "vanilla music came back after " + ticks + " ticks");
        assertTrue(VanillaTracksTest.playing().startsWith("minecraft:music.game "), VanillaTracksTest.music());
    }

    @Test
    void pauseScreenPausesAndResumesVanillaMusic() {
        clickText("Haggstrom");
        // Five ticks of play before the pause screen opens.
        run("key ESCAPE", "tick 5", "pause", "tick");
        assertTrue(VanillaTracksTest.music().contains("piano2 paused"), VanillaTracksTest.music());
        run("tick 20", "key ESCAPE", "tick");
        assertEquals("none", screen());
        assertTrue(VanillaTracksTest.music().contains("piano2 playing"), VanillaTracksTest.music());

        // Vanilla's own track, 100 ticks after the manual one stops: stopped on the pause screen, and
        // the same variant plays again once it closes.
        run("key K", "tick 110");
        // The second field of "event variant state ms" is the variant that vanilla picked.
        String auto = VanillaTracksTest.playing().split(" ")[1];
        run("pause", "tick 20");
        assertFalse(VanillaTracksTest.music().contains(" playing "), VanillaTracksTest.music());
        run("key ESCAPE", "tick");
        // Only "variant playing" is compared, because splitting at the first space drops the event
        // field.
        assertEquals(auto + " playing", VanillaTracksTest.playing().split(" ", 2)[1]);
    }

    @Test
    void pauseScreenPausesTheUsersSongOnlyWhenPauseScreenIsOn() {
        manager().setMusicFolder(musicDir("alpha.wav").toString());
        clickText("♫ Music Library");
        clickText("alpha");
        run("tick");
        AudioEngine engine = manager().getEngine();
        assertTrue(engine.isActive() && !engine.isPaused(), "alpha plays");

        run("key ESCAPE", "pause", "tick");
        assertFalse(engine.isPaused(), "\"Pause Screen\" is off by default");
        // Closes the pause screen, then opens the player with key M to reach the settings.
        run("key ESCAPE", "tick", "key M", "tick");
        clickText("⚙");
        clickText("Pause Screen");
        assertTrue(config().isPauseOnPauseScreen());
        run("key ESCAPE", "key ESCAPE", "tick");
        engine.seek(0);
        run("pause", "tick");
        assertTrue(engine.isPaused(), "paused by the pause screen");
        run("key ESCAPE", "tick");
        assertTrue(engine.isActive() && !engine.isPaused(), "resumed when it closed");
        // Set back to the default directly, so later tests see the row off.
        config().setPauseOnPauseScreen(false);
        run("key K", "tick");
    }

    @Test
    void vanillaMusicStartingOnItsOwnShowsTheSlideInCard() {
        // Vanilla music starts on its own 100 ticks after a manual track stops.
        clickText("Haggstrom");
        run("key ESCAPE", "key K", "tick");
        int ticks = 0;
        while (VanillaTracksTest.music().isEmpty() && ticks < 200) {
            run("tick");
            ticks++;
        }
        String variant = VanillaTracksTest.playing().split(" ")[1];
        String title = VanillaMusicPlayer.getInstance().getTracks().stream().filter(t -> t.id().equals(variant))
                .findFirst().orElseThrow().title();
        // Polls for up to 50 × 20 ms = 1 s, because the card slides in on real time rather than on
        // ticks.
        for (int i = 0; i < 50 && !text().contains(" " + title + "\n"); i++) {
            sleep(20); // the card slides in over 0.25 s of real time
        }
        assertTrue(text().contains(" " + title + "\n"), "the card names " + title + ":\n" + text());
        run("key K", "tick");
    }
}
