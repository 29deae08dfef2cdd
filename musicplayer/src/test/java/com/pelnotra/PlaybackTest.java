/*
 * Plays files of one library from the new player and checks the manager's current song, the
 * engine's state and position, and the samples the audio device received through MusicTest's pcm.
 * Before each test, playback is stopped, the mode is reset to sequential, speed and volume to 1
 * and toasts are hidden. The player is opened only when it is not already the screen, so the tests
 * share one open player. Waits use await, which ticks, or sleeps, because sound output and
 * position move with the clock.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnotra.config.MusicPlayerConfig.PlaybackMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Playing songs of the library from the player: rows, transport, hotkeys, modes, speed, volume. */
class PlaybackTest extends MusicTest {
    /**
     * echo.wav is a copy of alpha under a new name: a 2 s song that is the last row of the list.
     */
    static final Path DIR = musicDir("alpha.wav", "bravo.mp3", "charlie.flac", "delta.m4a", "echo.wav=alpha.wav");

    @BeforeEach
    void stoppedInTheOpenPlayer() {
        run("key K", "tick");
        manager().setPlaybackMode(PlaybackMode.SEQUENTIAL);
        config().setPlaybackSpeed(1f);
        config().setVolume(1f);
        config().setShowNowPlayingToast(false);
        // A test such as the shuffle one points the manager at another folder, so DIR is set again
        // even when the player is already open.
        if (!screen().equals("com.pelnotra.MusicPlayerScreen")) openPlayer(DIR);
        else manager().setMusicFolder(DIR.toString());
    }

    @Test
    void clickingARowPlaysIt() {
        clickRow("bravo");
        // A position past 500 ms shows the MP3 is being decoded, not merely selected.
        await(() -> "bravo".equals(playing()) && manager().getEngine().getPositionMs() > 500, "bravo (MP3) plays");
        assertTrue(text().contains(" ⏸"), "the play button shows pause");
        // A peak above 1000 in the received 16-bit samples means sound, not silence, was output.
        await(() -> peak(pcm(), 0, Integer.MAX_VALUE) > 1000, "sound reaches the audio device");

        // 24-bit FLAC: jFLAC decodes to 24-bit PCM, which Java Sound makes 16-bit. Past 0.5 s its own line has opened.
        clickRow("charlie");
        await(() -> "charlie".equals(playing()) && manager().getEngine().getPositionMs() > 500, "charlie plays");
        assertTrue(peak(pcm(), 0, Integer.MAX_VALUE) > 1000, "charlie's sound reaches the audio device");
    }

    @Test
    void transportButtonsAndHotkeys() {
        clickRow("alpha");
        clickText("⏭");
        // In sequential mode ⏭ from alpha plays the next row, bravo, and ⏮ goes back.
        assertEquals("bravo", playing());
        clickText("⏮");
        assertEquals("alpha", playing());
        clickText("⏸");
        assertTrue(manager().getEngine().isPaused());
        clickText("▶");
        assertFalse(manager().getEngine().isPaused());
        // The hotkeys: PlayerStartTest.hotkeysActOnThePlayerWithNoScreenOpen.
    }

    @Test
    void shuffleRepeatAndTheModeRow() {
        // ⇆ toggles shuffle; ↻ cycles REPEAT_ALL, REPEAT_ONE and back to SEQUENTIAL. Each click is
        // checked in the config.
        clickText("⇆");
        assertEquals(PlaybackMode.SHUFFLE, config().getPlaybackMode());
        clickText("⇆");
        assertEquals(PlaybackMode.SEQUENTIAL, config().getPlaybackMode());
        clickText("↻");
        assertEquals(PlaybackMode.REPEAT_ALL, config().getPlaybackMode());
        clickText("↻");
        assertEquals(PlaybackMode.REPEAT_ONE, config().getPlaybackMode());
        clickText("↻");
        assertEquals(PlaybackMode.SEQUENTIAL, config().getPlaybackMode());

        // The row sets the config alone; the queue shown and the song ⏭ plays still agree.
        clickRow("alpha");
        // From SEQUENTIAL, one click on the Mode row gives SHUFFLE.
        setting("Mode");
        assertEquals(PlaybackMode.SHUFFLE, config().getPlaybackMode());
        // The first title in Up Next must be the song ⏭ then plays, so the queue shows the shuffle
        // order really used.
        String shown = manager().getUpNextQueue(1).get(0).getTitle();
        clickText("⏭");
        assertEquals(shown, manager().getCurrentSong().getTitle());
    }

    @Test
    void speedFromTheDropdownAndItsRow() {
        // Clicking the 1.0× label opens the dropdown, whose 2.0× entry sets the speed.
        clickText("1.0×");
        clickText("2.0×");
        assertEquals(2f, config().getPlaybackSpeed());
        clickRow("echo");
        await(() -> playing() == null, "echo (2 s) ends");
        int samples = pcm().length;
        // Worked: echo lasts 2 s at 22050 Hz, and at 2× it plays for 1 s, about 22050 samples; the
        // bounds 17640..26460 allow for the device running ahead.
        assertTrue(samples > 0.4 * 44100 && samples < 0.6 * 44100, "2 s at 22.05 kHz played at 2× gives 1 s: " + samples);

        clickRow("echo");
        // With no slider fraction the Speed row is clicked on its label, which moves the speed
        // from 2× to 0.5×.
        setting("Speed");
        assertEquals(0.5f, config().getPlaybackSpeed(), "the row goes from 2× to 0.5×");
        sleep(300); // the null device takes up to 0.5 s ahead: let the new speed settle
        long from = manager().getEngine().getPositionMs();
        sleep(1000);
        long moved = manager().getEngine().getPositionMs() - from;
        // At 0.5× one second of wall time moves the position about 500 ms; 200..800 allows for the
        // device's buffering.
        assertTrue(moved > 200 && moved < 800, "the playing song slowed to half speed: " + moved + " ms in 1000 ms");
    }

    @Test
    void volumeSliderScalesTheOutput() {
        clickRow("alpha");
        sleep(300);
        // x 910 is the middle of the volume slider (x 870..950, y 510..522), so the volume comes
        // out near 0.5. The 300 ms before it let the first 5000 samples play at full volume.
        run("click 910 514");
        float v = config().getVolume();
        assertTrue(v > 0.4f && v < 0.6f, "the slider's middle: " + v);
        await(() -> playing() == null, "alpha ends");
        short[] s = pcm();
        int before = peak(s, 0, 5000), after = peak(s, s.length - 5000, s.length);
        // The last 5000 samples' peak over the first 5000's must equal the volume within 0.05; for
        // example, a peak of 20000 before and 10000 after gives 0.5.
        assertEquals(v, after / (float) before, 0.05f, "peak " + before + " -> " + after);
    }

    @Test
    void eachModeAtTheEndOfTheList() {
        // Each case pairs a mode with what plays after echo, the last row, ends: nothing, the
        // first row alpha, or echo again.
        String[][] cases = {{"SEQUENTIAL", null}, {"REPEAT_ALL", "alpha"}, {"REPEAT_ONE", "echo"}};
        for (String[] c : cases) {
            manager().setPlaybackMode(PlaybackMode.valueOf(c[0]));
            clickRow("echo");
            // Seeking to 1.8 s makes echo end soon. The wait ends when the position drops below
            // 1800, as a restart does, or when echo is no longer playing.
            manager().getEngine().seek(1800);
            await(() -> manager().getEngine().getPositionMs() < 1800 || !"echo".equals(playing()), c[0] + ": echo ends");
            // The sleep and a tick let the next song start before it is checked.
            sleep(300);
            run("tick");
            assertEquals(c[1], playing(), c[0] + " after the last song");
        }
    }

    @Test
    void shuffleNeverRepeatsBeforeTheListIsDone() {
        // Five copies of alpha named s1..s5 make any repeat within a round of five easy to spot.
        manager().setMusicFolder(musicDir("s1.wav=alpha.wav", "s2.wav=alpha.wav", "s3.wav=alpha.wav",
            "s4.wav=alpha.wav", "s5.wav=alpha.wav").toString());
        manager().setPlaybackMode(PlaybackMode.SHUFFLE);
        run("key P", "tick");
        String last = null;
        for (int round = 0; round < 3; round++) {
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < 5; i++) {
                // Only the very first step is skipped, since P already started a song there; every
                // other step notes the queue's head, and ] must play it.
                if (round + i > 0) {
                    List<SongInfo> queue = manager().getUpNextQueue(20);
                    run("key RIGHT_BRACKET", "tick");
                    assertEquals(queue.get(0).getTitle(), playing(), "plays what the queue showed");
                }
                // Within one round of five presses every title must be new.
                assertTrue(seen.add(playing()), "round " + round + " repeats " + playing());
                assertTrue(i > 0 || !playing().equals(last), "a round starts with the song the last one ended on");
            }
            last = playing();
        }
    }

    @Test
    void anUndecodableFileIsSkipped() throws Exception {
        clickRow("delta");
        // delta fails to decode, so playback moves on to the next row, echo.
        await(() -> "echo".equals(playing()), "delta.m4a is skipped to echo");
        manager().setPlaybackMode(PlaybackMode.REPEAT_ONE);
        clickRow("delta");
        // Under REPEAT_ONE the failed file is still skipped, not played again.
        await(() -> "echo".equals(playing()), "repeat-one does not retry delta");

        manager().setMusicFolder(musicDir("delta.m4a").toString());
        // With delta as the only file, P finds nothing playable: after the sleep and three ticks
        // the current song is still delta and the engine is inactive.
        run("key K", "tick", "key P", "tick");
        sleep(500);
        run("tick 3");
        assertEquals("delta", manager().getCurrentSong().getTitle());
        assertFalse(manager().getEngine().isActive(), "a list of undecodable files stops");

        // The older player's repeat-one (MusicPlayerMod's finish callback) does not retry delta either.
        Files.copy(DIR.resolve("delta.m4a"), MusicPlayerMod.trackManager.getDir().resolve("delta.m4a"));
        // Reloading makes the older track manager see the copied file, which is then played with
        // repeat set to ONE.
        MusicPlayerMod.trackManager.loadTracks();
        PlayerState.repeatMode = PlayerState.RepeatMode.ONE;
        MusicPlayerMod.audioPlayer.play(MusicPlayerMod.trackManager.getTrackPath(0).toFile());
        sleep(500);
        assertFalse(MusicPlayerMod.audioPlayer.isActive(), "delta is not replayed without end");
    }
}
