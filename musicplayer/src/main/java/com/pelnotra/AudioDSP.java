package com.pelnotra;

import com.pelnotra.config.MusicPlayerConfig;

/**
 * Effects on the PCM the AudioEngine writes: preamp and a five-band equalizer (when Equalizer is
 * on), then a reverb (when Reverb is on). Static, because one engine plays at a time.
 *
 * <p>The settings screens change the config without always calling updateFromConfig, so process
 * re-reads the config on every buffer; filters are only redesigned when a value changed.
 */
public final class AudioDSP {
    /** Band centres as the new UI's tooltips name them: 60 Hz low shelf, three peaks, 14 kHz high shelf. */
    static final float[] BAND_HZ = {60f, 230f, 910f, 3600f, 14000f};
    private static final double PEAK_Q = 1.0;

    private static boolean eqEnabled;
    private static float preamp = 1.0f;
    private static final float[] gains = new float[5];
    private static boolean reverbEnabled;
    private static float reverbWet;

    // Coefficients per band (b0, b1, b2, a1, a2, normalised by a0), designed for designedRate.
    private static final double[][] coeffs = new double[5][];
    private static final float[] designedGains = new float[5];
    private static float designedRate = 0f;
    // Filter state per channel and band: x1, x2, y1, y2.
    private static double[][][] state = new double[0][5][4];

    // Reverb: per channel, four parallel comb filters into two allpass filters (Schroeder).
    private static final int[] COMB_MS_X10 = {253, 269, 290, 307};
    private static final int[] ALLPASS_MS_X10 = {126, 100};
    private static final double COMB_FEEDBACK = 0.84;
    private static final double COMB_DAMP = 0.2;
    private static final double ALLPASS_FEEDBACK = 0.5;
    private static double[][][] combBuf = new double[0][][];
    private static int[][] combPos = new int[0][];
    private static double[][] combLow = new double[0][];
    private static double[][][] allpassBuf = new double[0][][];
    private static int[][] allpassPos = new int[0][];
    private static float reverbRate = 0f;

    private AudioDSP() {
    }

    /**
     * Re-reads the equalizer, preamp and reverb settings. Cheap when nothing changed, so it runs
     * on every buffer as well as after the slider changes that call it.
     */
    public static synchronized void updateFromConfig() {
        MusicPlayerConfig c = MusicPlayerConfig.getInstance();
        eqEnabled = c.isEqEnabled();
        preamp = c.getPreamp();
        System.arraycopy(c.getEqGains(), 0, gains, 0, 5);
        reverbEnabled = c.isReverbEnabled();
        reverbWet = c.getReverbWet();
    }

    /**
     * Processes 16-bit signed little-endian PCM in place: length bytes of interleaved frames with
     * the given channel count. Does nothing (the PCM stays bit-exact) when both effects are off.
     */
    public static synchronized void process(byte[] pcm, int length, int channels, float sampleRate) {
        updateFromConfig();
        if (!eqEnabled && !reverbEnabled) return;
        if (eqEnabled) design(sampleRate, channels);
        if (reverbEnabled) prepareReverb(sampleRate, channels);

        int frames = length / (channels * 2);
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                int idx = (f * channels + c) * 2;
                double x = (short) ((pcm[idx] & 0xFF) | (pcm[idx + 1] << 8));
                if (eqEnabled) {
                    x *= preamp;
                    double[][] st = state[c];
                    for (int b = 0; b < 5; b++) {
                        double[] k = coeffs[b];
                        // 0 dB bands are skipped, so they leave the signal untouched.
                        if (k == null) continue;
                        double[] s = st[b];
                        double y = k[0] * x + k[1] * s[0] + k[2] * s[1] - k[3] * s[2] - k[4] * s[3];
                        s[1] = s[0];
                        s[0] = x;
                        s[3] = s[2];
                        s[2] = y;
                        x = y;
                    }
                }
                if (reverbEnabled) {
                    x = x * (1 - reverbWet) + reverb(c, x) * reverbWet;
                }
                int v = (int) Math.round(Math.max(-32768, Math.min(32767, x)));
                pcm[idx] = (byte) v;
                pcm[idx + 1] = (byte) (v >> 8);
            }
        }
    }

    /** Redesigns the band filters when a gain or the sample rate changed. */
    private static void design(float rate, int channels) {
        if (state.length != channels) {
            state = new double[channels][5][4];
        }
        for (int b = 0; b < 5; b++) {
            if (gains[b] != designedGains[b] || rate != designedRate) {
                coeffs[b] = gains[b] == 0f ? null : biquad(b, gains[b], rate);
            }
        }
        System.arraycopy(gains, 0, designedGains, 0, 5);
        designedRate = rate;
    }

    /**
     * RBJ Audio EQ Cookbook biquads: band 0 a low shelf, band 4 a high shelf (shelf slope 1),
     * bands 1-3 peaking with Q 1. A peak's gain at its centre is the band gain; a shelf's is half.
     */
    static double[] biquad(int band, float gainDb, float rate) {
        // A centre above 0.45 × the rate (14 kHz at 22.05 kHz) is pulled below Nyquist.
        double f0 = Math.min(BAND_HZ[band], rate * 0.45);
        double a = Math.pow(10, gainDb / 40.0);
        double w0 = 2 * Math.PI * f0 / rate;
        double cos = Math.cos(w0);
        double sin = Math.sin(w0);
        double b0, b1, b2, a0, a1, a2;
        if (band == 0 || band == 4) {
            double alpha = sin / 2 * Math.sqrt(2);
            double sq = 2 * Math.sqrt(a) * alpha;
            if (band == 0) {
                b0 = a * ((a + 1) - (a - 1) * cos + sq);
                b1 = 2 * a * ((a - 1) - (a + 1) * cos);
                b2 = a * ((a + 1) - (a - 1) * cos - sq);
                a0 = (a + 1) + (a - 1) * cos + sq;
                a1 = -2 * ((a - 1) + (a + 1) * cos);
                a2 = (a + 1) + (a - 1) * cos - sq;
            } else {
                b0 = a * ((a + 1) + (a - 1) * cos + sq);
                b1 = -2 * a * ((a - 1) + (a + 1) * cos);
                b2 = a * ((a + 1) + (a - 1) * cos - sq);
                a0 = (a + 1) - (a - 1) * cos + sq;
                a1 = 2 * ((a - 1) - (a + 1) * cos);
                a2 = (a + 1) - (a - 1) * cos - sq;
            }
        } else {
            double alpha = sin / (2 * PEAK_Q);
            b0 = 1 + alpha * a;
            b1 = -2 * cos;
            b2 = 1 - alpha * a;
            a0 = 1 + alpha / a;
            a1 = -2 * cos;
            a2 = 1 - alpha / a;
        }
        return new double[]{b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0};
    }

    /** Allocates the reverb delay lines for the rate and channel count, clearing any tail. */
    private static void prepareReverb(float rate, int channels) {
        if (rate == reverbRate && combBuf.length == channels) return;
        combBuf = new double[channels][4][];
        combPos = new int[channels][4];
        combLow = new double[channels][4];
        allpassBuf = new double[channels][2][];
        allpassPos = new int[channels][2];
        for (int c = 0; c < channels; c++) {
            // The right channel's lines are slightly longer, which widens the stereo image.
            int spread = c * 23;
            for (int i = 0; i < 4; i++) {
                combBuf[c][i] = new double[(int) (COMB_MS_X10[i] * rate / 10000) + spread];
            }
            for (int i = 0; i < 2; i++) {
                allpassBuf[c][i] = new double[(int) (ALLPASS_MS_X10[i] * rate / 10000) + spread];
            }
        }
        reverbRate = rate;
    }

    /** One sample of the wet signal for channel c. */
    private static double reverb(int c, double x) {
        // Four combs sum to about four times the input's level, hence the quarter.
        double in = x * 0.25;
        double out = 0;
        for (int i = 0; i < 4; i++) {
            double[] buf = combBuf[c][i];
            int p = combPos[c][i];
            double y = buf[p];
            // A one-pole low-pass in the loop makes high frequencies die away faster.
            combLow[c][i] = y * (1 - COMB_DAMP) + combLow[c][i] * COMB_DAMP;
            buf[p] = in + combLow[c][i] * COMB_FEEDBACK;
            combPos[c][i] = (p + 1) % buf.length;
            out += y;
        }
        for (int i = 0; i < 2; i++) {
            double[] buf = allpassBuf[c][i];
            int p = allpassPos[c][i];
            double d = buf[p];
            double y = -out + d;
            buf[p] = out + d * ALLPASS_FEEDBACK;
            allpassPos[c][i] = (p + 1) % buf.length;
            out = y;
        }
        return out;
    }
}
