/*
 * Sets one band at a time to +12 dB, filters a one-second 16-bit mono sine at that band's centre
 * frequency with AudioDSP.process, and compares the RMS change in dB with the expected gain to
 * within 0.3 dB. The equalizer is switched off again at the end.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnotra.config.MusicPlayerConfig;
import org.junit.jupiter.api.Test;

/** The equalizer's rule: a band's gain at its centre frequency (peaks: the band gain; shelves: half of it). */
class AudioDSPTest extends HostTest {
    @Test
    void eachBandsGainAtItsCentreFrequency() {
        MusicPlayerConfig c = MusicPlayerConfig.getInstance();
        c.setEqEnabled(true);
        c.setPreamp(1f);
        float rate = 44100;
        double[] expectedDb = {6, 12, 12, 12, 6};
        for (int band = 0; band < 5; band++) {
            for (int i = 0; i < 5; i++) c.setEqBand(i, i == band ? 12f : 0f);
            // 44100 samples of 2 bytes each, low byte first, as rms reads them back.
            byte[] pcm = new byte[44100 * 2];
            for (int i = 0; i < 44100; i++) {
                int v = (int) Math.round(4000 * Math.sin(2 * Math.PI * AudioDSP.BAND_HZ[band] * i / rate));
                pcm[2 * i] = (byte) v;
                pcm[2 * i + 1] = (byte) (v >> 8);
            }
            double in = rms(pcm);
            AudioDSP.process(pcm, pcm.length, 1, rate);
            // 20·log10 of the RMS ratio: a ratio of about 3.98 is 12 dB and about 2.0 is 6 dB.
            assertEquals(expectedDb[band], 20 * Math.log10(rms(pcm) / in), 0.3, AudioDSP.BAND_HZ[band] + " Hz");
        }
        c.setEqEnabled(false);
    }

    /** RMS of the second half, after the filter settled. */
    private static double rms(byte[] pcm) {
        double sum = 0;
        int n = pcm.length / 2;
        // With n = 44100 the sum runs over samples 22050 to 44099, and it is divided by the 22050
        // samples counted.
        for (int i = n / 2; i < n; i++) {
            // The low byte is masked so it does not sign-extend, while the shifted high byte keeps
            // the sign; the short cast then gives the signed sample.
            double s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            sum += s * s;
        }
        return Math.sqrt(sum / (n - n / 2));
    }
}
