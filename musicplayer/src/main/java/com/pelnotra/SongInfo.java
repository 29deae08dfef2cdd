package com.pelnotra;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * One song of the library or of a playlist. The path is its identity everywhere: an absolute file
 * path, or a vanilla track id for Minecraft rows. Playlists save a song by its four fields.
 */
public class SongInfo {

    public enum SourceType { LOCAL, VANILLA, YOUTUBE }

    /**
     * jaudiotagger logs a line per file through java.util.logging, which floods the console and
     * slows folder scans. The logger is held here so its level is not lost when it is collected.
     */
    private static final Logger JAUDIOTAGGER_LOGGER = Logger.getLogger("org.jaudiotagger");
    static {
        JAUDIOTAGGER_LOGGER.setLevel(Level.OFF);
    }

    private final String title;
    private final String artist;
    private final String path;
    private final SourceType source;

    public SongInfo(String title, String artist, String path, SourceType source) {
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.source = source;
    }

    /**
     * Reads the title and artist tags. A missing or blank tag, or a file jaudiotagger cannot read
     * (such as .aac), falls back to the file name without its extension and to "Local File", as
     * M3UHelper does.
     */
    public static SongInfo fromFile(File file) {
        String title = file.getName();
        int dot = title.lastIndexOf('.');
        if (dot > 0) title = title.substring(0, dot);
        String artist = "Local File";
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            Tag tag = audioFile.getTag();
            if (tag != null) {
                String tagTitle = tag.getFirst(FieldKey.TITLE);
                if (!tagTitle.isBlank()) title = tagTitle.trim();
                String tagArtist = tag.getFirst(FieldKey.ARTIST);
                if (!tagArtist.isBlank()) artist = tagArtist.trim();
            }
        } catch (Exception e) {
            // One unreadable file must not stop the scan; the fallbacks above are kept.
            DebugLog.info("No tags read from %s: %s", file.getName(), e);
        }
        return new SongInfo(title, artist, file.getAbsolutePath(), SourceType.LOCAL);
    }

    /** Never null. */
    public String getTitle() {
        return title != null ? title : "";
    }

    /** Never null; callers draw it without a null check. */
    public String getArtist() {
        return artist != null ? artist : "";
    }

    public String getPath() {
        return path;
    }

    public SourceType getSource() {
        return source;
    }
}
