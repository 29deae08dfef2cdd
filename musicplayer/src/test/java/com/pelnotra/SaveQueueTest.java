package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Save Queue: a new game (JVM) started on the same config dir comes back to the song, paused at its place. */
class SaveQueueTest extends MusicTest {
    @Test
    void theQueueSurvivesARestart() throws Exception {
        config().setShowNowPlayingToast(false);
        openPlayer(musicDir("alpha.wav", "bravo.mp3"));
        setting("Save Queue");
        clickRow("alpha");
        await(() -> manager().getEngine().getPositionMs() >= 1200, "alpha past 1.2 s");
        clickText("⏸");

        String out;
        try (Child game = new Child()) {
            game.apply("tick 2");
            game.apply("join");
            out = game.apply("text"); // the mini player
            game.apply("key M");
            game.apply("tick");
            out += game.apply("text");
        }
        assertTrue(out.contains("723 208 alpha\n") && out.contains(" 0:01\n"), "the player shows alpha at 0:01\n" + out);
        assertTrue(out.contains(" ▶\n") && !out.contains(" ⏸\n"), "restored paused\n" + out);

        // Quit while playing: the exit writes the place that the 100-tick save has not.
        long paused = savedPositionMs();
        try (Child game = new Child()) {
            game.apply("tick 2");
            game.apply("key P");
            sleep(500);
        }
        assertTrue(savedPositionMs() > paused + 200, "saved at exit: " + paused + " -> " + savedPositionMs());
    }

    static long savedPositionMs() throws IOException {
        Matcher m = Pattern.compile("\"positionMs\": (\\d+)").matcher(Files.readString(configDir().resolve("musicplayer/state.json")));
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }
}
