package com.pelnotra;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import javax.imageio.ImageIO;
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

    /** A rendered frame, as the host's png command saves it. */
    static BufferedImage frame() {
        try {
            File f = File.createTempFile("frame", ".png");
            run("png " + f);
            return ImageIO.read(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the next file dialogs answer, through the host's dialog command and the zenity stand-in; "" cancels them. */
    static void answer(String path) {
        run("dialog " + path);
    }

    static List<String> paths(Playlist p) {
        return p.getSongs().stream().map(SongInfo::getPath).toList();
    }

    /** The host restarted: a new JVM with this one's class path, agent and config dir, driven through its stdin. */
    static final class Child implements UnaryOperator<String>, AutoCloseable {
        final Process process;
        final Writer in;
        final BufferedReader out;

        Child() throws IOException {
            String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                    .filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow();
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                    "-Djava.awt.headless=true", "-Dfabric.configDir=" + configDir(), "-cp", System.getProperty("java.class.path"),
                    "net.minecraft.client.main.Main").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            in = process.outputWriter(StandardCharsets.UTF_8);
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }

        /** Runs one command; the output of a "screen" command after it marks the end of its output. */
        @Override
        public String apply(String command) {
            try {
                in.write(command.equals("screen") ? "screen\n" : command + "\nscreen\n");
                in.flush();
                StringBuilder output = new StringBuilder();
                String line;
                while (!(line = out.readLine()).matches("none|[a-z]+(\\.[a-z]+)*\\.[A-Z]\\w*")) {
                    output.append(line).append('\n');
                }
                return command.equals("screen") ? line : output.toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() throws Exception {
            in.write("quit\n");
            in.flush();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
