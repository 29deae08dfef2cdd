/*
 * Embeds a solid-colour PNG as artwork in an MP3's tag, plays that song, then counts exact pixels
 * of that colour. It checks the hero panel of the open player first, and the mini player after the
 * screen is closed.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.jupiter.api.Test;

/** The playing song's embedded cover (a JVM of its own: toasts of other tests would cover the mini player). */
class AlbumArtTest extends MusicTest {
    @Test
    void embeddedAlbumArtInTheHeroAndTheMiniPlayer() throws Exception {
        Path dir = musicDir("art.mp3=bravo.mp3");
        AudioFile file = AudioFileIO.read(dir.resolve("art.mp3").toFile());
        Path png = image(0x20C0A0, "png", Files.createTempFile("art", ".png"));
        file.getTagOrCreateAndSetDefault().setField(ArtworkFactory.createArtworkFromFile(png.toFile()));
        file.commit();
        config().setShowNowPlayingToast(false);
        openPlayer(dir);
        clickRow(manager().getPlaylist().get(0).getTitle());
        // A frame taken before AlbumArtManager reports the art would count no pixels, so the
        // checks wait for it.
        await(() -> AlbumArtManager.getInstance().hasArt(), "the art is loaded");

        // 0xFF20C0A0 is the image colour with full alpha, as getRGB returns it; only columns from
        // x = 700 are counted.
        assertTrue(pixels(0xFF20C0A0, 700) > 1000, "the hero panel shows the art");
        clickText("X");
        assertTrue(pixels(0xFF20C0A0, 0) > 400, "the mini player shows the art");
    }

    /** Pixels of the colour in the frame at x >= fromX. */
    private static int pixels(int argb, int fromX) {
        // Only exact colour matches count, so blended edge pixels are left out and the thresholds
        // leave room for them.
        BufferedImage f = frame();
        int n = 0;
        for (int x = fromX; x < f.getWidth(); x++) {
            for (int y = 0; y < f.getHeight(); y++) if (f.getRGB(x, y) == argb) n++;
        }
        return n;
    }
}
