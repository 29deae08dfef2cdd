/*
 * Exercises the Minecraft source in the player screen: its list, playback controls, covers and
 * playlists. The host's text dump gives one "x y text" line per drawn string, and rowY and row
 * find list rows in it. pixel reads the rendered frame and cover reads the bundled album art, so
 * covers are compared by a single RGB value. VanillaMusicMixinTest and VanillaRulesTest also use
 * music() and playing(), which read the host's sound list. Every test starts from
 * openMinecraftSource.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.mixin.ChannelSourceAccessor;
import com.pelnotra.mixin.SoundEngineAccessor;
import com.pelnotra.mixin.SoundManagerAccessor;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

/** Jobs 55–57 and 61: the "Minecraft" source lists the stand-in's sample vanilla music and plays it. */
class VanillaTracksTest extends HostTest {
    /** Hero cover centre (the 160 px art square of the right column) and the mini player's cover centre. */
    private static final int HERO_X = 835, HERO_Y = 120, MINI_X = 70, MINI_Y = 70;

    @BeforeEach
    void openMinecraftSource() {
        // Stopping the player and closing any screen first keeps a track or screen left by an
        // earlier test from showing up here.
        VanillaMusicPlayer.getInstance().stop();
        Minecraft.getInstance().gui.setScreen(null);
        // Joins a world and opens the player with key M. The Minecraft source is then picked by
        // its sidebar label.
        run("join", "key M", "tick");
        clickText("▷ Minecraft");
        run("tick");
    }

    @Test
    void minecraftSourceListsDiscsAndSoundtracksWithRegistryNames() {
        String frame = text();
        int discs = rowY(frame, "Music Discs"), soundtracks = rowY(frame, "Soundtracks");
        // Music Discs must be drawn above Soundtracks (smaller y). Each disc must sit between the
        // two headers and each soundtrack below the second.
        assertTrue(discs >= 0 && soundtracks > discs, frame);
        for (String disc : new String[] {"Pigstep", "13", "cat"}) {
            int y = rowY(frame, disc);
            assertTrue(y > discs && y < soundtracks, disc + " under Music Discs:\n" + frame);
        }
        // Registry titles, not file names (piano2 is "Haggstrom", menu2 "Moog City 2")
        for (String track : new String[] {"Minecraft", "Danny", "Haggstrom", "Moog City", "Moog City 2", "Creative"}) {
            assertTrue(rowY(frame, track) > soundtracks, track + " under Soundtracks:\n" + frame);
        }
        // row gathers every string at the row's y, so the artist, drawn as its own string, can be
        // checked beside the title.
        assertTrue(row(frame, "Pigstep").contains("Lena Raine") && row(frame, "cat").contains("C418"), frame);
    }

    @Test
    void clickingARowPlaysThatVariantAndHeroMiniPlayerAndVisualizerShowIt() throws Exception {
        clickText("Haggstrom");
        run("tick");
        // playing() drops the played-ms field, which leaves "event variant state".
        assertEquals("minecraft:music.game minecraft:music/game/piano2 playing", playing());
        String frame = text();
        assertTrue(frame.contains(" Haggstrom\n") && frame.contains(" C418 — Minecraft: Volume Beta\n"), frame);

        clickText("⚙");
        clickText("Filter...");
        run("type Visualizer", "tick");
        // With the filter leaving only the Visualizer row, clicking its OFF label turns the
        // visualizer on. X then closes the screen.
        clickText("OFF");
        clickText("X");
        run("tick");
        assertEquals("none", screen());
        assertTrue(MusicPlayerConfig.getInstance().isVisualizerEnabled(), "the Visualizer row turned it on");
        String hud = text();
        // Polls for up to 150 × 20 ms = 3 s of real time for the track length " 0:04" in the HUD
        // text.
        for (int i = 0; i < 150 && !hud.contains(" 0:04\n"); i++) {
            Thread.sleep(20); // the volume card of the slider test may still cover the mini player
            hud = run("tick", "text");
        }
        assertTrue(hud.contains(" 0:04\n"), "mini player shows the track's length:\n" + hud);
        // The cover's centre pixel is compared with pixel (8, 8) of the album PNG, with alpha
        // dropped on both sides.
        assertEquals(cover("minecraft_volume_beta"), pixel(MINI_X, MINI_Y), "mini player cover");
        // pixel masks out alpha, so 0 means black. Polls for up to 40 × 20 ms for a bar to be
        // drawn at (402, 485).
        for (int i = 0; i < 40 && pixel(402, 485) == 0; i++) {
            Thread.sleep(20);
            run("tick");
        }
        assertNotEquals(0, pixel(402, 485), "visualizer bars");
    }

    @Test
    void playPauseNextPreviousVolumeAndSeekActOnTheTrack() throws Exception {
        clickText("Haggstrom");
        run("tick 10", "key P", "tick");
        String paused = music();
        assertTrue(paused.contains("piano2 paused"), paused);
        run("tick 10");
        // The whole line, played ms included, must stay the same through 10 ticks.
        assertEquals(paused, music(), "no time passes while paused");
        run("key P", "tick");
        assertTrue(music().contains("piano2 playing"));

        // A click at x 930 on the volume slider. The channel's OpenAL gain is then expected at
        // 0.75 ± 0.02.
        run("click 930 516", "tick");
        assertEquals(0.75f, gain(), 0.02f, "the volume slider sets the channel's gain");

        // ⏭ and ⏮ follow the list's rows: Moog City 2, then Creative.
        clickText("Moog City 2");
        // The right bracket key goes to the next row, and the left bracket key goes back to the
        // previous one.
        run("key RIGHT_BRACKET", "tick");
        assertEquals("minecraft:music.creative minecraft:music/game/creative/creative1 playing", playing());
        run("key LEFT_BRACKET", "tick");
        assertEquals("minecraft:music.menu minecraft:music/menu/menu2 playing", playing());
        clickText("Haggstrom");

        // Seek to 3/4 of the 4 s track: about 1 s is left, so it ends well before the 80 ticks it had.
        run("click 684 493");
        // The elapsed time right after the seek click must be within 50 ms of 3000.
        assertEquals(3000, VanillaMusicPlayer.getInstance().getElapsedMs(), 50);
        // Waits up to 45 rounds of 20 ms plus a tick, about 1 s, for piano2 to leave the sound
        // list.
        for (int i = 0; i < 45 && playing().contains("piano2"); i++) {
            Thread.sleep(20);
            run("tick");
        }
        assertTrue(!playing().contains("piano2"), "the track ended soon after the seek: " + playing());
    }

    @Test
    void builtInAlbumCoversShowForMinecraftAlbums() throws Exception {
        clickText("Haggstrom");
        run("tick");
        assertEquals(cover("minecraft_volume_beta"), pixel(HERO_X, HERO_Y));
        clickText("Pigstep");
        run("tick");
        assertEquals(cover("nether"), pixel(HERO_X, HERO_Y));
    }

    @Test
    void aMinecraftRowAddedToAPlaylistStaysAMinecraftTrack() throws Exception {
        // The playlist is saved first and the source is opened again, so the playlist's row
        // appears in the sidebar.
        PlaylistManager.getInstance().savePlaylist(new Playlist("Mc Mix"));
        openMinecraftSource();
        clickText("☰ Mc Mix");
        clickText("▷ Minecraft");
        clickText("Pigstep");
        // A click with the extra argument 1, 3 px below Haggstrom's text y. The lines after it
        // check the menu it opens.
        run("click 200 " + (rowY(text(), "Haggstrom") + 3) + " 1");
        // A Minecraft track has no file, so the menu lacks the reveal item.
        assertFalse(text().contains("Reveal in File Manager"), "no file to reveal");
        clickText("Add to Playlist");
        clickText("Mc Mix");
        run("tick");
        assertEquals("minecraft:music_disc.pigstep minecraft:records/pigstep playing", playing(), "adding to the loaded playlist keeps Pigstep");
        assertTrue(rowY(text(), "Music Discs") >= 0, "and the Minecraft list shown");
        // Reads the playlist back from its JSON file to check that the song kept its VANILLA
        // source.
        Playlist saved = PlaylistManager.importFromJson(HostTest.configDir().resolve("musicplayer/playlists/Mc Mix.json"));
        assertEquals(SongInfo.SourceType.VANILLA, saved.getSongs().get(0).getSource());
        // The x and y of the playlist row's first string. The cover is sampled 14 px left of it
        // and 2 px below.
        String[] row = row(text(), "☰ Mc Mix").split("\n")[0].split(" ");
        assertEquals(cover("minecraft_volume_beta"), pixel(Integer.parseInt(row[0]) - 14, Integer.parseInt(row[1]) + 2), "its album's cover, top-left of four");
        clickText("☰ Mc Mix");
        clickText("Haggstrom");
        run("tick");
        assertEquals("minecraft:music.game minecraft:music/game/piano2 playing", playing(), "played from the playlist");
    }

    /** The y of the song list's text (x > 150) that is exactly text, or -1. */
    private static int rowY(String frame, String text) {
        for (String line : frame.split("\n")) {
            // Limit 3 keeps the text whole with its spaces, so "Moog City" does not match the row
            // "Moog City 2".
            String[] p = line.split(" ", 3);
            if (Integer.parseInt(p[0]) > 150 && p[2].equals(text)) return Integer.parseInt(p[1]);
        }
        return -1;
    }

    /**
     * Finds the first line ending in " title" and returns every line at that y, separated by
     * newlines. The test fails when no line matches.
     */
    private static String row(String frame, String title) {
        for (String line : frame.split("\n")) {
            // endsWith also matches a longer text that ends in the title after a space: the title
            // "City" matches "Moog City".
            if (line.endsWith(" " + title)) {
                String y = line.split(" ")[1];
                StringBuilder row = new StringBuilder();
                for (String other : frame.split("\n")) {
                    if (other.split(" ")[1].equals(y)) row.append(other).append('\n');
                }
                return row.toString();
            }
        }
        // fail always throws. Its generic return type only lets it stand as the return value.
        return fail("no row " + title);
    }

    /** The music sounds (toast sounds left out), one a line: {@code event variant state playedMs}. */
    static String music() {
        // The pattern drops each ui.toast line together with its newline, so toast sounds never
        // count as music.
        return run("sounds").replaceAll("minecraft:ui\\.toast.*\n", "");
    }

    /** The only music sound, without its played ms. */
    static String playing() {
        String[] lines = music().trim().split("\n");
        assertEquals(1, lines.length, String.join("\n", lines));
        // Cuts at the last space to remove the played ms, so "e v playing 1200" becomes "e v
        // playing".
        return lines[0].substring(0, lines[0].lastIndexOf(' '));
    }

    /** The OpenAL gain of the only playing sound's channel. */
    private static float gain() {
        var engine = ((SoundManagerAccessor) Minecraft.getInstance().getSoundManager()).overtune$getSoundEngine();
        // Stays -1 if no channel handle runs the lambda. With several channels, the last value
        // written wins.
        float[] gain = {-1};
        ((SoundEngineAccessor) engine).overtune$getInstanceToChannel().values().forEach(h -> h.execute(
                ch -> gain[0] = AL10.alGetSourcef(((ChannelSourceAccessor) ch).musicplayer$getSource(), AL10.AL_GAIN)));
        return gain[0];
    }

    private static int pixel(int x, int y) {
        // Alpha is masked off so the value compares with cover()'s RGB.
        return frame().getRGB(x, y) & 0xFFFFFF;
    }

    private static int cover(String name) throws Exception {
        BufferedImage img = ImageIO.read(VanillaTracksTest.class.getResource(
                "/assets/musicplayer/textures/music/albums/" + name + ".png"));
        // One sample pixel at (8, 8) stands for the whole cover, with alpha dropped as in pixel().
        return img.getRGB(8, 8) & 0xFFFFFF;
    }
}
