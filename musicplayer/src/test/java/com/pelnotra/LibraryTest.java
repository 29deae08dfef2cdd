/*
 * Checks that the Browse button sets the music folder from the file dialog's answer and shows the
 * empty-folder hint. After two songs are copied in, clicking the Music Folder row shows their rows
 * and the hint is gone.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** Setting the music folder through the real dialog code, answered through the host's dialog command. */
class LibraryTest extends MusicTest {
    @Test
    void browseAndTheFolderRowSetTheFolderAndShowTheLibrary() throws Exception {
        Path dir = musicDir();
        // The answer is given before Browse is clicked, since it serves the next dialogs that
        // open.
        answer(dir.toString());
        run("join", "key M", "tick");
        clickText("Browse");
        assertEquals(dir.toString(), config().getMusicFolderPath());
        assertTrue(text().contains("No MP3/WAV files found in folder"), "the empty folder's hint");

        Files.copy(musicDir("alpha.wav").resolve("alpha.wav"), dir.resolve("alpha.wav"));
        Files.copy(musicDir("bravo.mp3").resolve("bravo.mp3"), dir.resolve("bravo.mp3"));
        // The files are copied after Browse, so only this click on the row makes the player list
        // them.
        setting("Music Folder");
        String frame = text();
        assertTrue(frame.contains(" alpha\n") && frame.contains(" bravo\n"), frame);
        assertFalse(frame.contains("No MP3/WAV files found"));
    }
}
