package com.pelnotra.gui;

import com.pelnotra.ModLogger;
import com.pelnotra.MusicPlayerMod;
import com.pelnotra.PlayerState;
import com.pelnotra.TrackManager;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * trackChanged records a Next or Prev since the last play, so Play starts the newly selected track
 * instead of resuming the paused one.
 */
public class MusicPlayerScreen extends class_437 {
    private final TrackManager trackManager;
    private boolean trackChanged = false;

    public MusicPlayerScreen(TrackManager tm) {
        super(class_2561.method_43470("Music Player"));
        trackManager = tm;
    }

    @Override
    protected void method_25426() {
        // Buttons are placed relative to a point 100 px left of centre and 60 px above the bottom
        // edge.
        int x = field_22789 / 2 - 100;
        int y = field_22790 - 60;

        // Play/Pause/Stop
        method_37063(class_4185.method_46430(class_2561.method_43470("▶ Play"), b -> play())
                .method_46434(x, y, 60, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("⏸ Pause"), b -> pause())
                .method_46434(x + 65, y, 60, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("⏹ Stop"), b -> stop())
                .method_46434(x + 130, y, 60, 20).method_46431());

        // Next/Prev
        method_37063(class_4185.method_46430(class_2561.method_43470("⏭ Next"), b -> next())
                .method_46434(x, y + 25, 60, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("⏮ Prev"), b -> prev())
                .method_46434(x + 65, y + 25, 60, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("✕ Close"), b -> method_25419())
                .method_46434(x + 130, y + 25, 60, 20).method_46431());

        // Volume buttons
        method_37063(class_4185.method_46430(class_2561.method_43470("-"), b -> {
            // Steps of 10 percent, clamped to 0..100, applied to the player at once.
            PlayerState.volumePercent = Math.max(0, PlayerState.volumePercent - 10);
            MusicPlayerMod.audioPlayer.setVolume(PlayerState.volumePercent / 100f);
        }).method_46434(x - 30, y + 25, 20, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> {
            PlayerState.volumePercent = Math.min(100, PlayerState.volumePercent + 10);
            MusicPlayerMod.audioPlayer.setVolume(PlayerState.volumePercent / 100f);
        }).method_46434(x - 30, y, 20, 20).method_46431());

        // Repeat button
        method_37063(class_4185.method_46430(getRepeatText(), b -> {
                    // Cycles OFF, ALL, ONE, then back to OFF, and relabels the same button.
                    if (PlayerState.repeatMode == PlayerState.RepeatMode.OFF) {
                        PlayerState.repeatMode = PlayerState.RepeatMode.ALL;
                    } else if (PlayerState.repeatMode == PlayerState.RepeatMode.ALL) {
                        PlayerState.repeatMode = PlayerState.RepeatMode.ONE;
                    } else {
                        PlayerState.repeatMode = PlayerState.RepeatMode.OFF;
                    }
                    b.method_25355(getRepeatText());
                }).method_46434(x + 195, y, 50, 20).method_46431());

        // Открыть папку button
        method_37063(class_4185.method_46430(class_2561.method_43470("📁"), b -> openMusicFolder())
                .method_46434(field_22789 - 30, 10, 20, 20).method_46431());
    }

    private class_2561 getRepeatText() {
        return switch (PlayerState.repeatMode) {
            case OFF -> class_2561.method_43470("🔁 Off");
            case ALL -> class_2561.method_43470("🔁 All");
            case ONE -> class_2561.method_43470("🔂 One");
        };
    }

    private void openMusicFolder() {
        try {
            File musicDir = trackManager.getDir().toFile();
            if (!musicDir.exists()) {
                musicDir.mkdirs();
            }

            // Открываем папку в зависимости от ОС
            String os = System.getProperty("os.name").toLowerCase();

            // Chosen by substrings of os.name. Any other system opens nothing.
            if (os.contains("win")) {
                // Windows
                Runtime.getRuntime().exec(new String[]{"explorer", musicDir.getAbsolutePath()});
            } else if (os.contains("mac")) {
                // macOS
                Runtime.getRuntime().exec(new String[]{"open", musicDir.getAbsolutePath()});
            } else if (os.contains("nix") || os.contains("nux")) {
                // Linux
                Runtime.getRuntime().exec(new String[]{"xdg-open", musicDir.getAbsolutePath()});
            }
        } catch (Exception e) {
            ModLogger.error("Cannot open music folder", e);
        }
    }

    private void play() {
        if (trackManager.getTracks().isEmpty()) return;


        Path trackPath = trackManager.getTrackPath(trackManager.getCurrent());
        if (trackPath == null) return;


        // Resume only when paused on the same track. After Next or Prev the new track starts from
        // the beginning.
        if (MusicPlayerMod.audioPlayer.isPaused() && !trackChanged) {
            MusicPlayerMod.audioPlayer.resume();
            return;
        }


        if (MusicPlayerMod.audioPlayer.isPlaying() || MusicPlayerMod.audioPlayer.isPaused()) {
            // This only signals the old thread; play() then waits for it to end.
            MusicPlayerMod.audioPlayer.stop();
        }


        // Stored before play() so the new line opens at the screen's volume.
        MusicPlayerMod.audioPlayer.setVolume(PlayerState.volumePercent / 100f);


        MusicPlayerMod.audioPlayer.play(trackPath.toFile());
        trackChanged = false;
    }

    private void pause() {
        MusicPlayerMod.audioPlayer.pause();
        trackChanged = false;
    }

    private void stop() {
        MusicPlayerMod.audioPlayer.stop();
        trackChanged = false;
    }

    private void next() {
        if (trackManager.getTracks().isEmpty()) return;
        trackManager.setCurrent(trackManager.getCurrent() + 1);
        trackChanged = true;

        // Starts the new track only if something is playing or paused. When stopped, only the
        // selection moves.
        if (MusicPlayerMod.audioPlayer.isPlaying() || MusicPlayerMod.audioPlayer.isPaused()) {
            play();
        }
    }

    private void prev() {
        if (trackManager.getTracks().isEmpty()) return;
        trackManager.setCurrent(trackManager.getCurrent() - 1);
        trackChanged = true;

        if (MusicPlayerMod.audioPlayer.isPlaying() || MusicPlayerMod.audioPlayer.isPaused()) {
            play();
        }
    }

    private String cleanFileName(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // A name starting with its only dot, such as ".ogg", is kept whole.
        if (dotIndex > 0) {
            return fileName.substring(0, dotIndex);
        }
        return fileName;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);

        ctx.method_25300(field_22793, "♪ PhantomSound Player",
                field_22789 / 2, 15, 0x55FFFF);

        List<String> tracks = trackManager.getTracks();
        if (tracks.isEmpty()) {
            ctx.method_25300(field_22793, "§cNo tracks!", field_22789 / 2, field_22790 / 2 - 60, 0xFF5555);
            ctx.method_25300(field_22793, "Press 📁 to open music folder",
                    field_22789 / 2, field_22790 / 2 - 45, 0xAAAAAA);
        } else {
            int startY = 45;
            int current = trackManager.getCurrent();
            int maxTracks = Math.min(tracks.size(), 10);

            // Отображаем чистые названия без расширений
            for (int i = 0; i < maxTracks; i++) {
                // Starts at the current track and wraps, e.g. current 8 of 10 lists 8, 9, 0, 1 and
                // so on.
                int index = (current + i) % tracks.size();
                String track = cleanFileName(tracks.get(index));

                // Longer names are cut to 37 characters plus "...", 40 in total.
                if (track.length() > 40) track = track.substring(0, 37) + "...";

                if (i == 0) {
                    String status = MusicPlayerMod.audioPlayer.isPaused() ? "⏸" :
                            MusicPlayerMod.audioPlayer.isPlaying() ? "▶" : "■";
                    ctx.method_25300(field_22793, "§e" + status + " §f" + track,
                            field_22789 / 2, startY + i * 15, 0xFFFFFF);
                } else {
                    ctx.method_25300(field_22793, "§7  " + track,
                            field_22789 / 2, startY + i * 15, 0x888888);
                }
            }

            // Total tracks
            int totalY = startY + (maxTracks * 15) + 10;
            ctx.method_25300(field_22793, "§8Total tracks: " + tracks.size(),
                    field_22789 / 2, totalY, 0x666666);

            // Progress bar
            if (MusicPlayerMod.audioPlayer.isPlaying() || MusicPlayerMod.audioPlayer.isPaused()) {
                long pos = MusicPlayerMod.audioPlayer.getTrackPositionMs();
                long len = MusicPlayerMod.audioPlayer.getTrackLengthMs();
                // Uses the same 3-minute fallback as the player.
                if (len <= 0) len = 180000;

                int progressWidth = 200;
                int progressX = (field_22789 / 2) - (progressWidth / 2);
                int progressY = totalY + 15;

                float percent = (float) pos / len;
                // Capped so the bar never passes 200 px; e.g. 90,000 of 180,000 ms fills 100 px.
                if (percent > 1f) percent = 1f;

                ctx.method_25294(progressX, progressY, progressX + progressWidth, progressY + 4, 0xFF333333);
                ctx.method_25294(progressX, progressY, progressX + (int)(progressWidth * percent),
                        progressY + 4, 0xFF55FFFF);
            }
        }

        // Volume
        ctx.method_25303(field_22793, "Vol: " + PlayerState.volumePercent + "%",
                field_22789 / 2 - 100, field_22790 - 90, 0xAAAAAA);
    }

    @Override
    public boolean method_25421() { return false; }
}
