package com.pelnotra;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Main;

/**
 * Base of the tests that drive the mod through the stand-in host's typed commands. Each test class runs in a JVM of its
 * own (Surefire does not reuse forks) with a fresh config dir, so settings, playlists and state start empty.
 */
abstract class HostTest {
    static {
        try {
            System.setProperty("fabric.configDir", Files.createTempDirectory("musicplayer-config").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Main.boot();
    }

    /** Runs each command in turn and returns what the last one printed. */
    static String run(String... commands) {
        String out = "";
        for (String command : commands) {
            out = Main.run(command);
        }
        return out;
    }

    static String screen() {
        return run("screen").trim();
    }

    static String text() {
        return run("text");
    }

    static Path configDir() {
        return Path.of(System.getProperty("fabric.configDir"));
    }

    /** Clicks the first text drawn in the frame that starts with {@code label}. */
    static void clickText(String label) {
        for (String line : text().split("\n")) {
            String[] p = line.split(" ", 3);
            if (p.length == 3 && p[2].startsWith(label)) {
                run("click " + (Integer.parseInt(p[0]) + 2) + " " + (Integer.parseInt(p[1]) + 3));
                return;
            }
        }
        fail("no text '" + label + "' in the frame:\n" + text());
    }
}
