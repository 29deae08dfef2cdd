package com.pelnotra;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.class_310;
import net.minecraft.class_3419;

/**
 * Plays one file at a time on a daemon thread. The flags are atomic because the screen sets them
 * while the playback loop polls them.
 */
public class AudioPlayer {
    private Thread thread;
    private final AtomicBoolean playing = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean stoppedManually = new AtomicBoolean(false);
    private boolean isDucking = false;

    private SourceDataLine currentLine;
    private Runnable onTrackFinished;
    private volatile FloatControl volumeControl;
    private volatile float volume = 1.0f;
    private volatile long trackLengthMs = 0;
    private volatile long trackPositionMs = 0;

    public void play(File file) {
        ModLogger.debug("=== Play Request ===");

        // Files under 10 bytes are rejected before any decoder is opened, and nothing already
        // playing is touched.
        if (file == null || !file.exists() || file.length() < 10) {
            ModLogger.warn("Invalid file: " + file);
            return;
        }

        // stop() clears playing so the previous loop exits, and waitForStop waits up to 2 s for
        // that thread. Only after that are the flags set again for the new track; setting playing
        // first would keep the old loop alive.
        stop();
        waitForStop();
        duckGameMusic();

        playing.set(true);
        paused.set(false);
        stoppedManually.set(false);

        thread = new Thread(() -> {
            try {
                String ext = file.getName().toLowerCase();
                ModLogger.info("Playing: " + file.getName());
                playAudio(file);
            } catch (Exception e) {
                ModLogger.error("Playback error: " + file.getName(), e);
            } finally {
                playing.set(false);
                paused.set(false);
                currentLine = null;
                restoreGameMusic();
                ModLogger.debug("=== Playback Finished ===");

                // After stop(), stoppedManually is true, so the callback runs only when a track
                // ends by itself or fails.
                if (onTrackFinished != null && !stoppedManually.get()) {
                    onTrackFinished.run();
                }
            }
        }, "MusicPlayer");

        thread.setPriority(Thread.MIN_PRIORITY);

        // As a daemon, an unfinished track never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void playAudio(File file) throws Exception {
        ModLogger.debug("Starting audio decoder");

        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            AudioFormat baseFormat = in.getFormat();
            ModLogger.debug("Format: " + baseFormat);

            // Конвертируем в 16-битный PCM_SIGNED
            AudioFormat decodedFormat = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    baseFormat.getSampleRate(),
                    16,
                    baseFormat.getChannels(),
                    baseFormat.getChannels() * 2,
                    baseFormat.getSampleRate(),
                    false
            );

            // Output is 2 bytes per channel per frame, little-endian; e.g. stereo at 44100 Hz
            // gives 4-byte frames at 44100 frames per second.
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, decodedFormat);

            // Returning here still runs the finally block in play(), so the finish callback fires
            // as for a normal end.
            if (!AudioSystem.isLineSupported(info)) {
                ModLogger.warn("Format not supported: " + decodedFormat);
                return;
            }

            currentLine = (SourceDataLine) AudioSystem.getLine(info);

            try (AudioInputStream din = AudioSystem.getAudioInputStream(decodedFormat, in)) {
                currentLine.open(decodedFormat);

                // Volume control
                if (currentLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    volumeControl = (FloatControl) currentLine.getControl(FloatControl.Type.MASTER_GAIN);
                    // Reapplies the stored level so a volume set before the line opened takes
                    // effect.
                    setVolume(volume);
                }

                // Получаем длительность
                trackLengthMs = 0;
                try {
                    // The "duration" property is in microseconds; e.g. 215,000,000 becomes 215,000
                    // ms.
                    AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
                    Object durationObj = fileFormat.properties().get("duration");
                    if (durationObj instanceof Long) {
                        trackLengthMs = ((Long) durationObj) / 1000;
                    }
                } catch (Exception e) {
                    try {
                        // Frames × 1000 / frame rate, e.g. 441,000 frames at 44,100 Hz gives
                        // 10,000 ms. An unknown frame length gives a negative result, which is
                        // ignored.
                        long frames = (long) (in.getFrameLength() * 1000 / baseFormat.getFrameRate());
                        if (frames > 0) trackLengthMs = frames;
                    } catch (Exception ex) { }
                }
                // With no usable duration, the length is taken as 3 minutes.
                if (trackLengthMs <= 0) trackLengthMs = 180000;

                currentLine.start();
                ModLogger.debug("Audio line started");

                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytes = 0;

                while (playing.get() && !Thread.currentThread().isInterrupted()) {
                    bytesRead = din.read(buffer, 0, buffer.length);
                    if (bytesRead == -1) break;

                    // Pause holds the loop here, polling every 100 ms, with one buffer already
                    // read and not yet written.
                    while (paused.get() && playing.get()) {
                        Thread.sleep(100);
                    }
                    // A stop during pause exits without writing the held buffer.
                    if (!playing.get()) break;

                    currentLine.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;

                    // Position comes from the line, so it tracks audio played, not bytes decoded.
                    trackPositionMs = currentLine.getMicrosecondPosition() / 1000;
                }

                ModLogger.debug("Total bytes: " + totalBytes);

                // drain only on a natural end so the tail is heard. After a stop the line is
                // closed without waiting.
                if (playing.get() && !paused.get()) {
                    currentLine.drain();
                }
            } finally {
                currentLine.stop();
                currentLine.close();
                currentLine = null;
                ModLogger.debug("Audio line closed");
            }
        }
    }

    public void pause() {
        ModLogger.debug("=== Pause Request ===");
        if (playing.get() && !paused.get()) {
            paused.set(true);
            if (currentLine != null) currentLine.stop();
            ModLogger.debug("Paused");
        }
    }

    public void resume() {
        ModLogger.debug("=== Resume Request ===");
        if (playing.get() && paused.get()) {
            paused.set(false);
            if (currentLine != null) currentLine.start();
            ModLogger.debug("Resumed");
        }
    }

    public void setVolume(float value) {
        volume = Math.max(0, Math.min(1, value));
        if (volumeControl != null) {
            try {
                // Linear to decibels as 20·log10(v), e.g. 0.5 gives about -6.02 dB and 0.1 gives
                // -20 dB. log10(0) is negative infinity, so zero maps to the control minimum, and
                // the result is clamped to the control range.
                float dB = (float) (Math.log10(volume) * 20.0);
                if (volume == 0) dB = volumeControl.getMinimum();
                volumeControl.setValue(Math.max(volumeControl.getMinimum(),
                        Math.min(dB, volumeControl.getMaximum())));
            } catch (Exception e) { }
        }
    }

    public long getTrackPositionMs() { return trackPositionMs; }
    public long getTrackLengthMs() { return trackLengthMs; }
    public void setOnTrackFinished(Runnable callback) { this.onTrackFinished = callback; }

    private void duckGameMusic() {
        class_310 client = class_310.method_1551();
        // isDucking keeps this from repeating until restoreGameMusic clears it; failures are
        // ignored.
        if (client != null && client.method_1483() != null && !isDucking) {
            try {
                client.method_1483().method_4875(null, class_3419.field_15253);
                isDucking = true;
            } catch (Exception e) { }
        }
    }

    private void restoreGameMusic() {
        isDucking = false;
    }

    /**
     * This only sets flags. The playback thread sees them on its next pass and closes the line
     * itself.
     */
    public void stop() {
        ModLogger.debug("=== Stop Request ===");
        stoppedManually.set(true);
        playing.set(false);
        paused.set(false);
        restoreGameMusic();
    }

    private void waitForStop() {
        // The finish callback runs on the playback thread itself; never join it from there
        if (thread != null && thread.isAlive() && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isPlaying() {
        // A paused track counts as not playing.
        return playing.get() && !paused.get();
    }

    public boolean isPaused() {
        return paused.get();
    }
}
