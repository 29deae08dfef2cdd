/*
 * Drives the client through run commands and checks the drawn text and frames for the song
 * playing: the now-playing toast, the mini player sliding in, the line above the hotbar, the
 * visualizer bars, and moving the mini player. Each check matches one whole drawn line against a
 * pattern that starts with two numbers and then the text. Because cards and toasts slide in over
 * real time, the text checks poll for a while instead of reading a single frame.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnotra.config.MusicPlayerConfig.NowPlayingStyle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** What the display shows for the song playing. */
class DisplayTest extends MusicTest {
    /**
     * The charlie title is long enough that the line above the hotbar has to cut it.
     */
    static final Path DIR = musicDir("alpha.wav", "bravo.wav=alpha.wav",
            "charlie with a title too long for the line above the hotbar.wav=alpha.wav");

    @BeforeEach
    void inTheOpenPlayer() {
        run("key K", "tick");
        config().setShowNowPlayingToast(true);
        config().setNowPlayingStyle(NowPlayingStyle.WIDGET);
        // Reuses a player screen that is already open and only points its folder back at DIR, so
        // the tests can run in any order.
        if (!screen().equals("com.pelnotra.MusicPlayerScreen")) openPlayer(DIR);
        else manager().setMusicFolder(DIR.toString());
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a title cut to fit must not hang the frame
    void toastSlideInAndAboveHotbarLineFollowTheirSettings() {
        clickRow("alpha");
        assertTrue(shows("\\d+ 11 alpha"), "toast");
        clickText("X");
        run("key RIGHT_BRACKET", "tick");
        // Accepts any x from 820 to 999 at y 18, so a frame caught while the card is still sliding
        // also matches.
        assertTrue(shows("(8[2-9]\\d|9\\d\\d) 18 bravo"), "the mini player slides in from the right:\n" + text());
        assertFalse(drawn("\\d+ 480 bravo.*"), "no above-hotbar line");

        run("key M", "tick");
        setting("Toast");
        setting("Now Playing");
        clickText("X");
        run("key RIGHT_BRACKET", "tick");
        assertFalse(drawn("\\d+ 11 charlie.*"), "no toast");
        // The escaped dots match the cut title's trailing "...".
        assertTrue(shows("\\d+ 480 charlie with a title .*\\.\\. — .*"), "the above-hotbar line, its title cut to fit");

        run("key M", "tick");
        setting("Now Playing");
        clickText("X");
        run("key LEFT_BRACKET", "tick");
        // A single pattern covers both the toast row at 11 and the hotbar line at 480.
        assertFalse(drawn("\\d+ (11|480) bravo.*"), "neither toast nor line with Now Playing OFF");
    }

    @Test
    void visualizerBarsRiseForAUserSong() {
        setting("Visualizer");
        clickRow("alpha");
        clickText("X");
        sleep(300);
        // The 300 ms sleep gives the bars time to rise before they are counted.
        assertTrue(barPixels() > 20, "bars while alpha plays");
        run("key P", "tick");
        assertTrue(barPixels() == 0, "no bars while paused");
        run("key M", "tick");
        // Switches Visualizer a second time, so the tests that follow start without it.
        setting("Visualizer");
    }

    @Test
    void dragMovesTheMiniPlayerByItsTopEdgeAndResizesItByItsCorner() {
        config().setNowPlayingStyle(NowPlayingStyle.OFF); // the slide-in card would stand in its place
        clickRow("alpha");
        run("key P");
        clickText("X");
        await(() -> drawn("45 157 ⏮"), "the 120×170 mini player at 10,10");
        run("drag 70 15 300 200");
        // The drag from (70, 15) to (300, 200) moves by 230, 185, so the top-left corner at 10, 10
        // ends up at 240, 195.
        assertEquals(List.of(240, 195), List.of(config().getMiniPlayerX(), config().getMiniPlayerY()));
        run("drag 355 360 400 420");
        assertEquals(List.of(160, 225), List.of(config().getMiniPlayerWidth(), config().getMiniPlayerHeight()));
        // Only the position is put back, so later tests find the mini player at 10, 10 again.
        config().setMiniPlayerX(10);
        config().setMiniPlayerY(10);
    }

    private static boolean drawn(String line) {
        // (?m) lets ^ and $ match at each line's start and end, so the pattern must match a whole
        // line of the text.
        return Pattern.compile("(?m)^" + line + "$").matcher(text()).find();
    }

    /** Whether a frame within 1 s shows the line: cards and toasts slide in over real time. */
    private static boolean shows(String line) {
        // 50 tries 20 ms apart, about 1 s in all.
        for (int i = 0; i < 50; i++, sleep(20)) {
            if (drawn(line)) return true;
        }
        return false;
    }

    /** Lit pixels where the visualizer draws its 32 bars, up to 25 px above 50 px from the bottom. */
    private static int barPixels() {
        BufferedImage f = frame();
        int n = 0;
        // Masking off alpha counts any non-black pixel in the box from x 401 to 558 and y 465 to
        // 489.
        for (int x = 401; x < 559; x++) {
            for (int y = 465; y < 490; y++) if ((f.getRGB(x, y) & 0xFFFFFF) != 0) n++;
        }
        return n;
    }
}
