package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Save Queue: a new game (JVM) started on the same config dir comes back to the song, paused at its place. */
class SaveQueueTest extends MusicTest {
    @Test
    void theQueueSurvivesARestart() throws Exception {
        config().setShowNowPlayingToast(false);
        openPlayer(musicDir("alpha.wav", "bravo.mp3"));
        setting("Save Queue");
        clickRow("alpha");
        sleep(1300);
        clickText("⏸");

        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
            .filter(a -> a.startsWith("-javaagent") || a.startsWith("-Djava.awt")).forEach(cmd::add);
        cmd.addAll(List.of("-Dfabric.configDir=" + configDir(), "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main"));
        Process game = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (OutputStream in = game.getOutputStream()) {
            in.write("tick 2\njoin\ntext\nkey M\ntick\ntext\nquit\n".getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(30, TimeUnit.SECONDS));
        assertTrue(out.contains("723 208 alpha\n") && out.contains(" 0:01\n"), "the player shows alpha at 0:01\n" + out);
        assertTrue(out.contains(" ▶\n") && !out.contains(" ⏸\n"), "restored paused\n" + out);
    }
}
