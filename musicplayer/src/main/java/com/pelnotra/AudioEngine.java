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

import com.pelnotra.config.MusicPlayerConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

/**
 * Plays one file at a time on a daemon thread. The flags are atomic because the screen sets them
 * while the playback loop polls them.
 */
public class AudioEngine {
    private volatile Thread thread;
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

    // Playback speed, read by the loop on every buffer so a change applies to the playing track.
    private volatile float speed = 1.0f;
    // The file playing, kept so a seek can reopen it at another position.
    private volatile File currentFile;
    private volatile long startPositionMs = 0;
    private volatile boolean failed = false;
    // Fade on Pause: the loop ramps fadeGain towards fadeTarget; pausing is set while a fade-out
    // runs, and the line is paused when it reaches silence.
    private volatile float fadeGain = 1.0f;
    private volatile float fadeTarget = 1.0f;
    private volatile boolean pausing = false;

    // Frames of the source consumed (seek offset included) and frames written to the line; with
    // the line's own frame position they give the position heard, whatever the speed.
    private long srcFrames;
    private long outFrames;
    private byte[] outPcm;
    private byte[] resampled;
    private short[] resamplePrev;
    private double resamplePos;
    private float lastGain;
    private long paceStartNs;

    // Spectra of recent buffers with the line frame each starts at, so the visualizer shows the
    // audio being heard rather than the audio just decoded (the line buffers about half a second).
    private static final int VIZ_BANDS = 32;
    private static final int VIZ_SLOTS = 16;
    private static final int FFT_SIZE = 1024;
    private final float[][] vizBands = new float[VIZ_SLOTS][VIZ_BANDS];
    private final long[] vizFrame = new long[VIZ_SLOTS];
    private int vizNext = 0;

    public void play(File file) {
        play(file, 0, false);
    }

    /**
     * Starts the file at startMs, held paused before its first buffer when startPaused is set
     * (seek while paused, and the queue restored at start).
     */
    void play(File file, long startMs, boolean startPaused) {
        DebugLog.info("=== Play Request ===");

        // Files under 10 bytes are rejected before any decoder is opened, and nothing already
        // playing is touched.
        if (file == null || !file.exists() || file.length() < 10) {
            DebugLog.warn("Invalid file: " + file);
            return;
        }

        // stop() clears playing so the previous loop exits, and waitForStop waits up to 2 s for
        // that thread. Only after that are the flags set again for the new track; setting playing
        // first would keep the old loop alive.
        stop();
        waitForStop();
        duckGameMusic();

        playing.set(true);
        paused.set(startPaused);
        stoppedManually.set(false);
        currentFile = file;
        startPositionMs = startMs;
        trackPositionMs = startMs;
        failed = false;
        pausing = false;
        fadeGain = 1.0f;
        fadeTarget = 1.0f;

        thread = new Thread(() -> {
            try {
                DebugLog.info("Playing: " + file.getName());
                playAudio(file);
            } catch (Exception e) {
                // An undecodable file (e.g. .m4a/.aac, which no decoder here reads) ends up here;
                // the finish callback still runs, so the manager moves on to the next song.
                failed = true;
                DebugLog.error("Playback error: " + file.getName(), e);
            } finally {
                // A thread that outlived play()'s 2 s wait leaves the newer track's state alone.
                if (thread == Thread.currentThread()) {
                    playing.set(false);
                    paused.set(false);
                    currentLine = null;
                    restoreGameMusic();
                    DebugLog.info("=== Playback Finished ===");

                    // After stop(), stoppedManually is true, so the callback runs only when a track
                    // ends by itself or fails.
                    if (onTrackFinished != null && !stoppedManually.get()) {
                        onTrackFinished.run();
                    }
                }
            }
        }, "MusicPlayer");

        thread.setPriority(Thread.MIN_PRIORITY);

        // As a daemon, an unfinished track never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void playAudio(File file) throws Exception {
        DebugLog.info("Starting audio decoder");

        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            AudioFormat baseFormat = in.getFormat();
            DebugLog.info("Format: " + baseFormat);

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
                failed = true;
                DebugLog.warn("Format not supported: " + decodedFormat);
                return;
            }

            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
            currentLine = line;

            // Most decoders (mp3spi, WAV) convert straight to 16-bit. jFLAC gives PCM at the file's
            // own sample size only, so a 24-bit FLAC takes two steps: to PCM, then Java Sound's
            // PCM conversion to 16-bit.
            try (AudioInputStream din = AudioSystem.getAudioInputStream(decodedFormat,
                    AudioSystem.isConversionSupported(decodedFormat, baseFormat) ? in
                            : AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, in))) {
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
                        long lengthMs = (long) (in.getFrameLength() * 1000 / baseFormat.getFrameRate());
                        if (lengthMs > 0) trackLengthMs = lengthMs;
                    } catch (Exception ex) { }
                }
                // With no usable duration, the length is taken as 3 minutes.
                // WAV and FLAC carry no "duration" property, but their frame count is known.
                if (trackLengthMs <= 0) trackLengthMs = (long) (in.getFrameLength() * 1000 / baseFormat.getFrameRate());
                if (trackLengthMs <= 0) trackLengthMs = 180000;

                currentLine.start();
                DebugLog.info("Audio line started");

                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytes = 0;
                startStream(din, decodedFormat, buffer);

                while (playing.get() && thread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                    bytesRead = din.read(buffer, 0, buffer.length);
                    if (bytesRead == -1) break;

                    // Pause holds the loop here, polling every 100 ms, with one buffer already
                    // read and not yet written.
                    while (paused.get() && playing.get()) {
                        Thread.sleep(100);
                    }
                    // A stop during pause exits without writing the held buffer.
                    if (!playing.get()) break;

                    int outLen = processBuffer(buffer, bytesRead, decodedFormat);
                    currentLine.write(outPcm, 0, outLen);
                    pace(decodedFormat.getSampleRate());
                    totalBytes += bytesRead;

                    // Position comes from the line, so it tracks audio played, not bytes decoded.
                    trackPositionMs = heardPositionMs(decodedFormat);

                    // A finished fade-out lets the line play what it holds, then pauses.
                    if (pausing && fadeGain <= 0f) {
                        currentLine.drain();
                        // A resume during the drain has cleared pausing and cancels the pause.
                        if (pausing) pause();
                        pausing = false;
                    }
                }

                DebugLog.info("Total bytes: " + totalBytes);

                // drain only on a natural end so the tail is heard. After a stop the line is
                // closed without waiting.
                if (playing.get() && !paused.get() && thread == Thread.currentThread()) {
                    currentLine.drain();
                }
            } finally {
                // This thread's own line: a newer track may have put its line in currentLine.
                line.stop();
                line.close();
                if (currentLine == line) currentLine = null;
                DebugLog.info("Audio line closed");
            }
        }
    }

    public void pause() {
        DebugLog.info("=== Pause Request ===");
        if (playing.get() && !paused.get()) {
            paused.set(true);
            if (currentLine != null) currentLine.stop();
            DebugLog.info("Paused");
        }
    }

    public void resume() {
        DebugLog.info("=== Resume Request ===");
        if (playing.get() && paused.get()) {
            paused.set(false);
            if (currentLine != null) currentLine.start();
            DebugLog.info("Resumed");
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

    public long getPositionMs() { return trackPositionMs; }
    public long getDurationMs() { return trackLengthMs; }
    public void setOnTrackFinished(Runnable callback) { this.onTrackFinished = callback; }

    private void duckGameMusic() {
        Minecraft client = Minecraft.getInstance();
        // isDucking keeps this from repeating until restoreGameMusic clears it; failures are
        // ignored.
        if (client != null && client.getSoundManager() != null && !isDucking) {
            try {
                client.getSoundManager().stop(null, SoundSource.MUSIC);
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
        DebugLog.info("=== Stop Request ===");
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
        return paused.get() || (pausing && playing.get());
    }

    /** True while a track is loaded, playing or paused; false once it stopped or ended. */
    public boolean isActive() {
        return playing.get();
    }

    /**
     * Pause ⇄ resume. With Fade on Pause the volume ramps over the fade time: a pause fades out
     * and then holds the line, a resume starts from silence and fades in.
     */
    public void togglePause() {
        MusicPlayerConfig cfg = MusicPlayerConfig.getInstance();
        if (isPaused()) {
            // Resuming during a fade-out ramps back up from the level reached.
            if (!cfg.isFadeOnPause()) fadeGain = 1.0f;
            else if (paused.get()) fadeGain = 0f;
            fadeTarget = 1.0f;
            pausing = false;
            resume();
        } else if (playing.get()) {
            if (cfg.isFadeOnPause()) {
                fadeTarget = 0f;
                pausing = true;
            } else {
                pause();
            }
        }
    }

    /** 0.5–2×; the loop resamples by it from its next buffer on, so the playing track follows. */
    public void setPlaybackSpeed(float value) {
        speed = value;
    }

    /**
     * Restarts the current file at positionMs, keeping the paused state. Decoders cannot seek
     * backwards, so the file is reopened and decoded up to that point.
     */
    public void seek(long positionMs) {
        if (playing.get()) play(currentFile, positionMs, isPaused());
    }

    /**
     * Fills bars[0..count) with 0–1 levels of the audio the line is playing now, low frequencies
     * first.
     */
    public void getVisualizerBars(float[] bars, int count) {
        SourceDataLine line = currentLine;
        long heard = line != null ? line.getLongFramePosition() : Long.MAX_VALUE;
        // The newest spectrum that starts at or before the frame being heard.
        int best = -1;
        for (int i = 0; i < VIZ_SLOTS; i++) {
            if (vizFrame[i] <= heard && (best < 0 || vizFrame[i] > vizFrame[best])) best = i;
        }
        float[] src = vizBands[best < 0 ? 0 : best];
        for (int i = 0; i < count; i++) {
            float v = 0f;
            for (int b = i * VIZ_BANDS / count; b < (i + 1) * VIZ_BANDS / count; b++) v = Math.max(v, src[b]);
            bars[i] = v;
        }
    }

    /** Whether the last track ended because it could not be decoded or played. */
    boolean lastPlayFailed() {
        return failed;
    }

    /** Resets the per-track state and decodes past the start position of a seek. */
    private void startStream(AudioInputStream din, AudioFormat format, byte[] buffer) throws Exception {
        int frameSize = format.getChannels() * 2;
        long startFrames = (long) (startPositionMs * format.getSampleRate() / 1000);
        srcFrames = startFrames;
        outFrames = 0;
        resamplePrev = new short[format.getChannels()];
        resamplePos = 1.0;
        lastGain = -1f;
        paceStartNs = System.nanoTime();
        for (int i = 0; i < VIZ_SLOTS; i++) {
            vizFrame[i] = 0;
            vizBands[i] = new float[VIZ_BANDS];
        }
        long skip = startFrames * frameSize;
        while (skip > 0) {
            int n = din.read(buffer, 0, (int) Math.min(buffer.length, skip));
            if (n <= 0) break;
            skip -= n;
        }
    }

    /**
     * Speed, DSP, visualizer and output gain for one decoded buffer. The result is left in
     * outPcm; the return value is its length in bytes.
     */
    private int processBuffer(byte[] buffer, int length, AudioFormat format) {
        int channels = format.getChannels();
        float rate = format.getSampleRate();
        int frames = length / (channels * 2);
        srcFrames += frames;

        byte[] pcm = buffer;
        int outLen = length;
        float s = speed;
        // At 1× nothing is resampled until the speed first changes, so the PCM stays exact.
        if (s != 1.0f || resamplePos != 1.0) {
            outLen = resample(buffer, frames, channels, s);
            pcm = resampled;
        }

        AudioDSP.process(pcm, outLen, channels, rate);
        analyze(pcm, outLen, channels, rate);
        applyGain(pcm, outLen, channels, rate);

        outFrames += outLen / (channels * 2);
        outPcm = pcm;
        return outLen;
    }

    /**
     * Linear-interpolating resampler: reads speed source frames per output frame, carrying the
     * fractional position and the last frame over to the next buffer. Pitch follows the speed.
     */
    private int resample(byte[] in, int frames, int channels, float s) {
        int maxOut = (int) ((frames + 2) / s) + 2;
        if (resampled == null || resampled.length < maxOut * channels * 2) {
            resampled = new byte[maxOut * channels * 2];
        }
        // Virtual frame 0 is the previous buffer's last frame, frame k is in's frame k-1.
        double p = resamplePos;
        int o = 0;
        while (p < frames) {
            int i = (int) p;
            double f = p - i;
            for (int c = 0; c < channels; c++) {
                int a = i == 0 ? resamplePrev[c] : sample(in, (i - 1) * channels + c);
                int b = sample(in, i * channels + c);
                putSample(resampled, o * channels + c, (int) Math.round(a + (b - a) * f));
            }
            o++;
            p += s;
        }
        resamplePos = p - frames;
        if (frames > 0) {
            for (int c = 0; c < channels; c++) resamplePrev[c] = (short) sample(in, (frames - 1) * channels + c);
        }
        return o * channels * 2;
    }

    /**
     * Output gain = master volume × duck level × fade, ramped across the buffer so changes make
     * no clicks. The player volume itself goes through the line's MASTER_GAIN (setVolume).
     */
    private void applyGain(byte[] pcm, int length, int channels, float rate) {
        MusicPlayerConfig cfg = MusicPlayerConfig.getInstance();
        float target = cfg.getMasterVolume() * MusicPlayerManager.getInstance().getDuckLevel();
        float start = lastGain < 0f ? target : lastGain;
        lastGain = target;
        int frames = length / (channels * 2);
        float fadeStep = 1000f / (cfg.getFadeDurationMs() * rate);
        float fade = fadeGain;
        float fadeTo = fadeTarget;
        if (start == 1.0f && target == 1.0f && fade == 1.0f && fadeTo == 1.0f) return;
        for (int f = 0; f < frames; f++) {
            if (fade < fadeTo) fade = Math.min(fadeTo, fade + fadeStep);
            else if (fade > fadeTo) fade = Math.max(fadeTo, fade - fadeStep);
            float g = (start + (target - start) * f / frames) * fade;
            for (int c = 0; c < channels; c++) {
                int idx = f * channels + c;
                putSample(pcm, idx, Math.round(sample(pcm, idx) * g));
            }
        }
        fadeGain = fade;
    }

    /** Spectrum of the buffer's last FFT_SIZE frames (mono mix), stored for getVisualizerBars. */
    private void analyze(byte[] pcm, int length, int channels, float rate) {
        int frames = length / (channels * 2);
        double[] re = new double[FFT_SIZE];
        double[] im = new double[FFT_SIZE];
        int first = Math.max(0, frames - FFT_SIZE);
        double windowSum = 0;
        for (int i = 0; i < FFT_SIZE; i++) {
            // Hann window; a short buffer is zero-padded.
            double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1));
            windowSum += w;
            int f = first + i;
            if (f >= frames) continue;
            double m = 0;
            for (int c = 0; c < channels; c++) m += sample(pcm, f * channels + c);
            re[i] = m / channels / 32768.0 * w;
        }
        fft(re, im);
        float[] bands = new float[VIZ_BANDS];
        // Log-spaced bands from 40 Hz to 16 kHz (or Nyquist); the amplitude in dBFS maps
        // -60..0 dB onto 0..1.
        double lowHz = 40, highHz = Math.min(16000, rate / 2);
        for (int b = 0; b < VIZ_BANDS; b++) {
            double f0 = lowHz * Math.pow(highHz / lowHz, (double) b / VIZ_BANDS);
            double f1 = lowHz * Math.pow(highHz / lowHz, (double) (b + 1) / VIZ_BANDS);
            int k0 = (int) (f0 * FFT_SIZE / rate);
            int k1 = Math.max(k0 + 1, (int) (f1 * FFT_SIZE / rate));
            double peak = 0;
            for (int k = k0; k < k1 && k < FFT_SIZE / 2; k++) {
                peak = Math.max(peak, Math.hypot(re[k], im[k]));
            }
            double amp = 2 * peak / windowSum;
            double db = amp > 0 ? 20 * Math.log10(amp) : -120;
            bands[b] = (float) Math.max(0, Math.min(1, (db + 60) / 60));
        }
        vizBands[vizNext] = bands;
        vizFrame[vizNext] = outFrames;
        vizNext = (vizNext + 1) % VIZ_SLOTS;
    }

    /** In-place radix-2 FFT; the length must be a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            double wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * cr - im[b] * ci;
                    double xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                    double t = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = t;
                }
            }
        }
    }

    /**
     * Keeps the writes at most half a second ahead of the wall clock. A sound card's line blocks
     * by then (its buffer holds about that much), but a device that takes PCM faster than it
     * plays (the null device the tests write through) would run through a whole song at once. After a pause the clock is
     * rebased instead of letting the writes catch up.
     */
    private void pace(float rate) throws InterruptedException {
        long writtenMs = (long) (outFrames * 1000 / rate);
        long aheadMs = writtenMs - (System.nanoTime() - paceStartNs) / 1_000_000;
        if (aheadMs < -1000) paceStartNs = System.nanoTime() - writtenMs * 1_000_000;
        else if (aheadMs > 500) Thread.sleep(aheadMs - 500);
    }

    /**
     * Position heard: source frames consumed, less what the line still holds (in output frames,
     * times the speed it was resampled at).
     */
    private long heardPositionMs(AudioFormat format) {
        long held = outFrames - currentLine.getLongFramePosition();
        double frames = srcFrames - Math.max(0, held) * (double) speed;
        return Math.max(0, (long) (frames * 1000 / format.getSampleRate()));
    }

    /** 16-bit little-endian sample at sample index idx. */
    private static int sample(byte[] pcm, int idx) {
        return (short) ((pcm[idx * 2] & 0xFF) | (pcm[idx * 2 + 1] << 8));
    }

    private static void putSample(byte[] pcm, int idx, int value) {
        int v = Math.max(-32768, Math.min(32767, value));
        pcm[idx * 2] = (byte) v;
        pcm[idx * 2 + 1] = (byte) (v >> 8);
    }
}
