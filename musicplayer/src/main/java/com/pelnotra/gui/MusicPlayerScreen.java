/*
 * Client screen that shows the track list and drives the shared audio player. Buttons added in
 * init call play, pause, stop, next and prev, which read the TrackManager's current index and
 * command MusicPlayerMod.audioPlayer, while the volume and repeat buttons write the static
 * PlayerState fields. The trackChanged flag carries state from next/prev into play, so a paused
 * player starts the newly chosen track instead of resuming the old one. Each frame draws the list
 * from the current track, a count, a progress bar and the volume.
 */
package com.pelnotra.gui;

import com.pelnotra.DebugLog;
import com.pelnotra.MusicPlayerMod;
import com.pelnotra.PlayerState;
import com.pelnotra.TrackManager;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public class MusicPlayerScreen extends Screen {
    private final TrackManager trackManager;
    /**
     * Set by next and prev and cleared by play, pause and stop; while it is true, play restarts
     * from the selected file rather than resuming a paused one.
     */
    private boolean trackChanged = false;

    public MusicPlayerScreen(TrackManager tm) {
        super(Component.literal("Music Player"));
        trackManager = tm;
    }

    @Override
    protected void init() {
        // Buttons are positioned from x, 100 pixels left of centre, and from y, 60 pixels above
        // the bottom edge, with rows 25 pixels apart.
        int x = width / 2 - 100;
        int y = height - 60;

        // Play/Pause/Stop
        addRenderableWidget(Button.builder(Component.literal("▶ Play"), b -> play())
                .bounds(x, y, 60, 20).build());
        addRenderableWidget(Button.builder(Component.literal("⏸ Pause"), b -> pause())
                .bounds(x + 65, y, 60, 20).build());
        addRenderableWidget(Button.builder(Component.literal("⏹ Stop"), b -> stop())
                .bounds(x + 130, y, 60, 20).build());

        // Next/Prev
        addRenderableWidget(Button.builder(Component.literal("⏭ Next"), b -> next())
                .bounds(x, y + 25, 60, 20).build());
        addRenderableWidget(Button.builder(Component.literal("⏮ Prev"), b -> prev())
                .bounds(x + 65, y + 25, 60, 20).build());

        addRenderableWidget(Button.builder(Component.literal("✕ Close"), b -> onClose())
                .bounds(x + 130, y + 25, 60, 20).build());

        // Volume buttons
        addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            // Steps by 10 within 0..100, so from 0 another press stays at 0; the player receives
            // the value as a fraction, so 70 becomes 0.7f.
            PlayerState.volumePercent = Math.max(0, PlayerState.volumePercent - 10);
            MusicPlayerMod.audioPlayer.setVolume(PlayerState.volumePercent / 100f);
        }).bounds(x - 30, y + 25, 20, 20).build());

        addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            PlayerState.volumePercent = Math.min(100, PlayerState.volumePercent + 10);
            MusicPlayerMod.audioPlayer.setVolume(PlayerState.volumePercent / 100f);
        }).bounds(x - 30, y, 20, 20).build());

        // Repeat button
        addRenderableWidget(Button.builder(getRepeatText(), b -> {
                    // Cycles OFF to ALL to ONE and back to OFF; the label is built only once in
                    // init, so setMessage must refresh it after each change.
                    if (PlayerState.repeatMode == PlayerState.RepeatMode.OFF) {
                        PlayerState.repeatMode = PlayerState.RepeatMode.ALL;
                    } else if (PlayerState.repeatMode == PlayerState.RepeatMode.ALL) {
                        PlayerState.repeatMode = PlayerState.RepeatMode.ONE;
                    } else {
                        PlayerState.repeatMode = PlayerState.RepeatMode.OFF;
                    }
                    b.setMessage(getRepeatText());
                }).bounds(x + 195, y, 50, 20).build());

        // Открыть папку button
        addRenderableWidget(Button.builder(Component.literal("📁"), b -> openMusicFolder())
                .bounds(width - 30, 10, 20, 20).build());
    }

    private Component getRepeatText() {
        return switch (PlayerState.repeatMode) {
            case OFF -> Component.literal("🔁 Off");
            case ALL -> Component.literal("🔁 All");
            case ONE -> Component.literal("🔂 One");
        };
    }

    /**
     * Creates the music folder if it is missing, then asks the OS file browser to open it,
     * choosing the command by a lowercase match on the os.name property; on an unmatched OS
     * nothing is launched, and any exception is only logged.
     */
    private void openMusicFolder() {
        try {
            File musicDir = trackManager.getDir().toFile();
            if (!musicDir.exists()) {
                musicDir.mkdirs();
            }

            // Открываем папку в зависимости от ОС
            String os = System.getProperty("os.name").toLowerCase();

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
            DebugLog.error("Cannot open music folder", e);
        }
    }

    /**
     * Does nothing when there are no tracks or the index has no path. A paused player with no
     * pending track change is resumed; otherwise any active playback is stopped and the current
     * track starts from the beginning at the stored volume.
     */
    private void play() {
        if (trackManager.getTracks().isEmpty()) return;


        Path trackPath = trackManager.getTrackPath(trackManager.getCurrent());
        if (trackPath == null) return;


        if (MusicPlayerMod.audioPlayer.isPaused() && !trackChanged) {
            MusicPlayerMod.audioPlayer.resume();
            return;
        }


        // Reached on a fresh start or after next/prev set trackChanged, so a running or paused old
        // track is stopped before the new file is played.
        if (MusicPlayerMod.audioPlayer.isPlaying() || MusicPlayerMod.audioPlayer.isPaused()) {
            MusicPlayerMod.audioPlayer.stop();
        }


        MusicPlayerMod.audioPlayer.setVolume(PlayerState.volumePercent / 100f);


        MusicPlayerMod.audioPlayer.play(trackPath.toFile());
        trackChanged = false;
    }

    /**
     * Clearing trackChanged means a later Play resumes from this pause.
     */
    private void pause() {
        MusicPlayerMod.audioPlayer.pause();
        trackChanged = false;
    }

    private void stop() {
        MusicPlayerMod.audioPlayer.stop();
        trackChanged = false;
    }

    /**
     * Advances the index with wrap-around, so the last track goes to the first, and marks the
     * change; if audio is playing or paused, play switches to the new track at once, otherwise the
     * choice waits for the next Play.
     */
    private void next() {
        if (trackManager.getTracks().isEmpty()) return;
        trackManager.setCurrent(trackManager.getCurrent() + 1);
        trackChanged = true;

        if (MusicPlayerMod.audioPlayer.isPlaying() || MusicPlayerMod.audioPlayer.isPaused()) {
            play();
        }
    }

    /**
     * Same as next but moves back one, so from index 0 with 5 tracks floorMod selects index 4.
     */
    private void prev() {
        if (trackManager.getTracks().isEmpty()) return;
        trackManager.setCurrent(trackManager.getCurrent() - 1);
        trackChanged = true;

        if (MusicPlayerMod.audioPlayer.isPlaying() || MusicPlayerMod.audioPlayer.isPaused()) {
            play();
        }
    }

    /**
     * Strips the text after the last dot for display, so song.v2.mp3 becomes song.v2; a name whose
     * only dot is its first character, such as .ogg, stays whole because dotIndex must be greater
     * than 0.
     */
    private String cleanFileName(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0) {
            return fileName.substring(0, dotIndex);
        }
        return fileName;
    }

    /**
     * The list, count and progress bar appear only when there are tracks, while the volume label
     * is drawn in both cases.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        ctx.centeredText(font, "♪ PhantomSound Player",
                width / 2, 15, 0x55FFFF);

        List<String> tracks = trackManager.getTracks();
        if (tracks.isEmpty()) {
            ctx.centeredText(font, "§cNo tracks!", width / 2, height / 2 - 60, 0xFF5555);
            ctx.centeredText(font, "Press 📁 to open music folder",
                    width / 2, height / 2 - 45, 0xAAAAAA);
        } else {
            int startY = 45;
            int current = trackManager.getCurrent();
            // At most 10 rows are shown, starting at the current track and wrapping with %, so
            // with 12 tracks and current 8 the rows are indices 8..11 then 0..5.
            int maxTracks = Math.min(tracks.size(), 10);

            // Отображаем чистые названия без расширений
            for (int i = 0; i < maxTracks; i++) {
                int index = (current + i) % tracks.size();
                String track = cleanFileName(tracks.get(index));

                // Names over 40 characters are cut to 37 plus three dots, keeping each row at 40
                // characters.
                if (track.length() > 40) track = track.substring(0, 37) + "...";

                // The first row is the current track, prefixed by a status symbol where paused
                // takes precedence over playing, and a square when neither holds.
                if (i == 0) {
                    String status = MusicPlayerMod.audioPlayer.isPaused() ? "⏸" :
                            MusicPlayerMod.audioPlayer.isPlaying() ? "▶" : "■";
                    ctx.centeredText(font, "§e" + status + " §f" + track,
                            width / 2, startY + i * 15, 0xFFFFFF);
                } else {
                    ctx.centeredText(font, "§7  " + track,
                            width / 2, startY + i * 15, 0x888888);
                }
            }

            // Total tracks
            int totalY = startY + (maxTracks * 15) + 10;
            ctx.centeredText(font, "§8Total tracks: " + tracks.size(),
                    width / 2, totalY, 0x666666);

            // Progress bar
            if (MusicPlayerMod.audioPlayer.isPlaying() || MusicPlayerMod.audioPlayer.isPaused()) {
                long pos = MusicPlayerMod.audioPlayer.getPositionMs();
                long len = MusicPlayerMod.audioPlayer.getDurationMs();
                // With no known duration a 3-minute length of 180000 ms is assumed, so at 90000 ms
                // the bar is half full.
                if (len <= 0) len = 180000;

                int progressWidth = 200;
                int progressX = (width / 2) - (progressWidth / 2);
                int progressY = totalY + 15;

                // The fraction is capped at 1; for example, 60000 of 240000 ms gives 0.25, filling
                // 50 of the 200 pixels.
                float percent = (float) pos / len;
                if (percent > 1f) percent = 1f;

                ctx.fill(progressX, progressY, progressX + progressWidth, progressY + 4, 0xFF333333);
                ctx.fill(progressX, progressY, progressX + (int)(progressWidth * percent),
                        progressY + 4, 0xFF55FFFF);
            }
        }

        // Volume
        ctx.text(font, "Vol: " + PlayerState.volumePercent + "%",
                width / 2 - 100, height - 90, 0xAAAAAA);
    }

    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
