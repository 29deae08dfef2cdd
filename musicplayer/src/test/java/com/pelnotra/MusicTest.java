package com.pelnotra;

import static org.junit.jupiter.api.Assertions.fail;

import com.pelnotra.config.MusicPlayerConfig;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/** HostTest with a music folder of the test songs and a look at what the null audio device was sent. */
abstract class MusicTest extends HostTest {
    static final Path PCM = Path.of(System.getenv().getOrDefault("MUSICPLAYER_PCM_FILE", "/tmp/musicplayer-pcm.raw"));

    static MusicPlayerManager manager() {
        return MusicPlayerManager.getInstance();
    }

    static MusicPlayerConfig config() {
        return MusicPlayerConfig.getInstance();
    }

    /** A temp folder with copies of the named test songs (a name "x.wav=alpha.wav" copies alpha.wav as x.wav). */
    static Path musicDir(String... names) {
        try {
            Path dir = Files.createTempDirectory("music");
            for (String name : names) {
                String[] p = name.split("=");
                try (InputStream in = MusicTest.class.getResourceAsStream("/music/" + p[p.length - 1])) {
                    Files.copy(in, dir.resolve(p[0]));
                }
            }
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens the player in a world, with the folder set through the config (the dialog is LibraryTest's job). */
    static void openPlayer(Path folder) {
        manager().setMusicFolder(folder.toString());
        run("join", "key M", "tick");
    }

    /** Clicks the song's row in the player's list (the hero and the toasts also draw titles). */
    static void clickRow(String title) {
        for (String line : text().split("\n")) {
            String[] p = line.split(" ", 3);
            if (p.length == 3 && p[2].equals(title) && Integer.parseInt(p[0]) < 600) {
                run("click " + (Integer.parseInt(p[0]) + 2) + " " + (Integer.parseInt(p[1]) + 3));
                return;
            }
        }
        fail("no row '" + title + "'");
    }

    static String playing() {
        SongInfo s = manager().getCurrentSong();
        return manager().getEngine().isActive() && s != null ? s.getTitle() : null;
    }

    /** Ticks until the condition holds, for up to 5 s. */
    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            run("tick");
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** An 8x8 image of one colour, written in the format. */
    static Path image(int rgb, String format, Path file) throws IOException {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) img.setRGB(i % 8, i / 8, rgb);
        ImageIO.write(img, format, file.toFile());
        return file;
    }

    /** 16-bit samples the null device received since the last line opened. */
    static short[] pcm() {
        try {
            byte[] b = Files.readAllBytes(PCM);
            short[] s = new short[b.length / 2];
            for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xFF) | (b[2 * i + 1] << 8));
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Largest absolute sample in [from, to). */
    static int peak(short[] s, int from, int to) {
        int p = 0;
        for (int i = Math.max(0, from); i < Math.min(to, s.length); i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }

    /** In the open player: filters the settings panel to the row, clicks it (a slider at pct of its bar), closes the panel. */
    static void setting(String label, float... pct) {
        clickText("⚙");
        clickText("Filter...");
        run("type " + label);
        // The row's label, drawn after any category header of the same name.
        String row = java.util.Arrays.stream(text().split("\n")).filter(l -> l.startsWith("155 ") && l.endsWith(" " + label))
            .reduce((first, last) -> last).orElseThrow(() -> new AssertionError("no row " + label));
        int y = Integer.parseInt(row.split(" ")[1]) + 3;
        // A slider's bar is 64 px wide, 6 px right of the row's value.
        run(pct.length == 0 ? "click 157 " + y : "click " + (630 + Math.round(pct[0] * 64)) + " " + y);
        clickText("← Back");
    }
}
