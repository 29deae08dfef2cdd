/*
 * Writes a playlist to an M3U text file and reads one back into a new playlist. Export writes a
 * header, then one label line and one path line per song. Import skips blank and comment lines,
 * resolves relative paths against the M3U file's folder, and keeps only existing .mp3, .wav or
 * .flac files. Artist and title come from a directly preceding EXTINF label when it contains " -
 * ". Read or write failures print a stack trace and return false or null.
 */
package com.pelnotra;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class M3UHelper {

    /**
     * Returns true once every line is written, and false if writing throws an IOException.
     */
    public static boolean exportToM3U(Playlist playlist, File outputFile) {
        try {
            List<String> lines = new ArrayList<>();
            lines.add("#EXTM3U");
            for (SongInfo song : playlist.getSongs()) {
                // Duration -1 marks it unknown; "<artist> - <title>" is what the import splits
                // back into artist and title.
                lines.add("#EXTINF:-1," + song.getArtist() + " - " + song.getTitle());
                lines.add(song.getPath());
            }
            Files.write(outputFile.toPath(), lines);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Playlist importFromM3U(File m3uFile) {
        try {
            List<String> lines = Files.readAllLines(m3uFile.toPath());
            File parentDir = m3uFile.getParentFile();
            String playlistName = m3uFile.getName();
            int dot = playlistName.lastIndexOf('.');
            // Strips only the last extension, so "rock.m3u" gives "rock", while ".m3u" keeps its
            // whole name because its dot is at index 0.
            if (dot > 0) playlistName = playlistName.substring(0, dot);

            Playlist playlist = new Playlist(playlistName);

            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                String path = line;
                File songFile = new File(path);
                if (!songFile.isAbsolute()) {
                    // When the M3U file has no parent folder, the path stays relative to the
                    // working directory.
                    songFile = new File(parentDir, path);
                }

                if (songFile.exists() && songFile.isFile()) {
                    String lower = songFile.getName().toLowerCase();
                    // The extension test ignores case, and other file types are skipped without
                    // notice.
                    if (lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".flac")) {
                        String title = songFile.getName();
                        int d = title.lastIndexOf('.');
                        if (d > 0) title = title.substring(0, d);
                        String artist = "Local File";

                        // Checks the raw previous line, untrimmed; without a usable label, the
                        // title is the file name minus its extension and the artist is "Local
                        // File".
                        if (i > 0 && lines.get(i - 1).startsWith("#EXTINF:")) {
                            String extinf = lines.get(i - 1);
                            // The first comma ends the duration, so a comma inside the label stays in it.
                            int comma = extinf.indexOf(',');
                            if (comma >= 0) {
                                String label = extinf.substring(comma + 1).trim();
                                if (label.contains(" - ")) {
                                    // A limit of 2 splits "A - B - C" into artist "A" and title "B
                                    // - C".
                                    String[] parts = label.split(" - ", 2);
                                    artist = parts[0].trim();
                                    title = parts[1].trim();
                                }
                            }
                        }
                        playlist.addSong(new SongInfo(title, artist, songFile.getAbsolutePath(), SongInfo.SourceType.LOCAL));
                    }
                }
            }
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            // Callers must check for null, which means the file could not be read.
            return null;
        }
    }
}
