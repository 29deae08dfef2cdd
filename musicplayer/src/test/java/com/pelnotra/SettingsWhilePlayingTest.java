/*
 * Turns settings rows on and checks what they do to alpha while it plays: the focus row through
 * the engine's paused flag, and the volume and effect rows by the peaks of windows of the PCM the
 * test device received. Each test repeats the setting(...) call for the rows it switched on, at
 * its end, to turn them back off for the next test. Window sizes follow the fade comment's rate of
 * 11025 samples per 500 ms, so 2205 samples are 100 ms.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Settings rows that act on the song playing, checked on the PCM the null device received (alpha: 440 Hz, peak 9831). */
class SettingsWhilePlayingTest extends MusicTest {
    /**
     * Peak of an untouched window. Levels are checked as shares of it: the duck level is 0.3 ×
     * 9831 ≈ 2949, with a tolerance of 0.05 × 9831 ≈ 492.
     */
    static final int FULL = 9831;

    @BeforeEach
    void openPlayer() {
        config().setShowNowPlayingToast(false);
        // The player screen is opened only when it is not already showing, so the tests run one
        // after another on the same screen.
        if (!screen().equals("com.pelnotra.MusicPlayerScreen")) openPlayer(musicDir("alpha.wav"));
    }

    @Test
    void stopWhenUnfocusedPausesUntilTheWindowIsBack() {
        clickRow("alpha");
        run("focus off", "tick");
        assertFalse(manager().getEngine().isPaused(), "off by default");
        run("focus on", "tick");
        setting("Unfocused");
        run("focus off", "tick");
        assertTrue(manager().getEngine().isPaused());
        run("focus on", "tick");
        assertFalse(manager().getEngine().isPaused());
        setting("Unfocused");
    }

    @Test
    void duckOnHitLowersTheVolumeForTheDuckTime() {
        setting("Duck on Hit");
        setting("Duck Time", 0f);
        clickRow("alpha");
        // About 200 ms of play before the hit, so the first 100 ms window still shows full volume.
        sleep(200);
        run("hurt", "tick");
        await(() -> playing() == null, "alpha ends");
        short[] s = pcm();
        int low = FULL;
        // Lowest peak over the whole 100 ms windows; the bound check skips a shorter tail window.
        for (int i = 0; i + 2205 <= s.length; i += 2205) low = Math.min(low, peak(s, i, i + 2205));
        assertEquals(FULL, peak(s, 0, 2205), "full volume before the hit");
        assertEquals(0.3 * FULL, low, 0.05 * FULL, "the duck level, 30 %");
        // The window from 200 ms to 100 ms before the end.
        assertEquals(FULL, peak(s, s.length - 4410, s.length - 2205), "full volume after the duck time (500 ms)");
        setting("Duck on Hit");
    }

    @Test
    void fadeOnPauseRampsDownAndUp() {
        setting("Fade on Pause");
        clickRow("alpha");
        sleep(300);
        clickText("⏸");
        assertTrue(manager().getEngine().isPaused());
        sleep(1000);
        clickText("▶");
        // The device has written the whole file out once the song ended.
        await(() -> playing() == null, "alpha ends");
        short[] s = pcm();
        int low = FULL, ramp = 0;
        for (int i = 0; i + 500 <= s.length; i += 500) {
            int p = peak(s, i, i + 500);
            low = Math.min(low, p);
            // Counts the windows caught partway through a ramp, with peaks between about 2949 and
            // 6882.
            if (p > 0.3 * FULL && p < 0.7 * FULL) ramp++;
        }
        assertTrue(low < 0.05 * FULL, "faded to silence: " + low);
        // The default fade is 500 ms (11025 samples) each way: about 9 of the 500-sample windows in 30–70 %.
        assertTrue(ramp >= 6, "ramps, not a cut: " + ramp + " windows half way");
        setting("Fade on Pause");
    }

    @Test
    void equalizerPreampAndReverbChangeTheSound() {
        short[] dry = firstSamples();
        setting("Equalizer");
        setting("Preamp", 1f);
        short[] loud = firstSamples();
        assertEquals(2.0, peak(loud, 2000, 4000) / (double) peak(dry, 2000, 4000), 0.05, "preamp 2×");
        // The Mid cut is measured with Preamp at 0.5f, against 0.8 × 9831 ≈ 7865.
        setting("Preamp", 0.5f);
        setting("Mid (910Hz)", 0f);
        short[] cut = firstSamples();
        assertTrue(peak(cut, 2000, 4000) < 0.8 * FULL, "910 Hz at -12 dB lowers 440 Hz: " + peak(cut, 2000, 4000));
        setting("Equalizer");
        setting("Reverb");
        short[] wet = firstSamples();
        assertFalse(Arrays.equals(dry, wet), "reverb changes the samples");
        // The first 200 samples (about 9 ms) hold only the dry part, expected at 0.7 × 9831 ≈
        // 6882.
        assertEquals(0.7 * FULL, peak(wet, 0, 200), 0.05 * FULL, "30 % wet: the dry part before the echoes");
        setting("Reverb");
    }

    /** The first 4000 samples alpha plays with the current settings. */
    private static short[] firstSamples() {
        clickRow("alpha");
        sleep(500);
        // Key K stops alpha after about 500 ms of play, which is more than the 4000 samples (about
        // 181 ms at 22050 a second) kept below.
        run("key K", "tick");
        sleep(200);
        // copyOf pads with zeros if fewer than 4000 samples arrived.
        return Arrays.copyOf(pcm(), 4000);
    }
}
