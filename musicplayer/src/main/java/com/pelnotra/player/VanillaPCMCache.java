package com.pelnotra.player;

import com.pelnotra.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Static pre-decoded volume envelope for a specific vanilla track.
 * Decodes the OGG resource via jorbis reflection and stores a compact
 * amplitude envelope suitable for lookup by elapsed time.
 *
 * <p>Envelope format:
 * <ul>
 *   <li>One {@code float[16]} of peaks per 100 ms window</li>
 *   <li>Each entry is the normalized peak amplitude (0.0-1.0, unscaled)</li>
 * </ul>
 */
public class VanillaPCMCache {

  private static final int TARGET_RATE = 4000;
  private static final int PEAKS_PER_WINDOW = 16;

  private float[][] amplitudeEnvelope;
  private int totalWindows;
  private int sampleRate;

  private VanillaPCMCache() {
  }

  /**
   * Decodes the OGG from {@code oggResId} and returns a PCM envelope.
   * May return {@code null} if the resource cannot be loaded or decoded.
   */
  public static VanillaPCMCache decode(Identifier oggResId) {
    // A missing resource and any load or decoding error both yield null after logging.
    try {
      Optional<Resource> res = Minecraft.getInstance().getResourceManager()
          .getResource(oggResId);
      if (res.isEmpty()) {
        return null;
      }
      byte[] raw;
      try (InputStream in = res.get().open()) {
        raw = in.readAllBytes();
      }
      return decodeBytes(raw);
    } catch (Exception e) {
      DebugLog.info("VanillaPCMCache.decode: %s", e.getMessage());
      return null;
    }
  }

  private static VanillaPCMCache decodeBytes(byte[] raw) {
    try {
      Class<?> vfClass = Class.forName("com.jcraft.jorbis.VorbisFile");
      Object vf = vfClass.getConstructor(InputStream.class, byte[].class, int.class)
          .newInstance(new ByteArrayInputStream(raw), null, 0);

      Method getInfoM = vfClass.getMethod("getInfo", int.class);
      Object info = getInfoM.invoke(vf, -1);
      int rate = info.getClass().getField("rate").getInt(info);
      int channels = info.getClass().getField("channels").getInt(info);

      Method readM = findReadMethod(vfClass);
      if (readM == null) {
        close(vf, vfClass);
        return null;
      }
      readM.setAccessible(true);

      // About 4000 frames per second are examined: 44100 Hz gives 11, 48000 Hz gives 12, and rates
      // under 8000 Hz examine every frame.
      int decimation = Math.max(1, rate / TARGET_RATE);
      int bufSize = 8192;
      byte[] pcmBuf = new byte[bufSize];
      int[] bitstream = new int[1];

      // At 44100 Hz a 100 ms window is 4410 frames, so each of the 16 peaks covers 275 frames.
      int framesPerWindow = rate / 10;
      int framesPerPeak = framesPerWindow / PEAKS_PER_WINDOW;
      // The whole envelope is allocated up front; 100000 windows of 100 ms is about 2.8 hours.
      int maxWindows = 100_000;
      float[][] amps = new float[maxWindows][PEAKS_PER_WINDOW];
      int windowIdx = 0;
      int peakIdx = 0;
      int framesInPeak = 0;
      float[] currentPeaks = new float[PEAKS_PER_WINDOW];
      float peakMax = 0f;

      while (true) {
        // Requests little-endian, 16-bit, signed samples; the result is a byte count, and zero or
        // less ends decoding.
        int ret = (int) readM.invoke(vf, pcmBuf, bufSize, 0, 2, 1, bitstream);
        if (ret <= 0) {
          break;
        }

        int totalShorts = ret / 2;
        int maxByte = Math.min(ret, bufSize);

        // Walks interleaved frames one decimation group at a time; offset restarts on each read,
        // so a group never spans two reads.
        for (int offset = 0; offset + channels <= totalShorts;
             offset += channels * decimation) {
          float groupPeak = 0f;
          for (int f = 0; f < decimation; f++) {
            int frameBase = offset + f * channels;
            if (frameBase + channels > totalShorts) {
              break;
            }
            for (int ch = 0; ch < channels; ch++) {
              int byteIdx = (frameBase + ch) * 2;
              if (byteIdx + 1 >= maxByte) {
                break;
              }
              // The low byte is masked and the high byte sign-extended, rebuilding the
              // little-endian sample.
              short s = (short) ((pcmBuf[byteIdx] & 0xFF)
                  | (pcmBuf[byteIdx + 1] << 8));
              float amp = Math.abs(s / 32768.0f);
              if (amp > groupPeak) {
                groupPeak = amp;
              }
            }
          }
          if (groupPeak > peakMax) {
            peakMax = groupPeak;
          }
          // Counts frames represented rather than examined, so a peak still spans framesPerPeak
          // real frames, e.g. 25 groups of 11 at 44100 Hz; the last group of a read may be shorter.
          framesInPeak += Math.min(decimation, (totalShorts - offset) / channels);

          if (framesInPeak >= framesPerPeak) {
            currentPeaks[peakIdx] = peakMax;
            peakIdx++;
            peakMax = 0f;
            framesInPeak = 0;
            if (peakIdx >= PEAKS_PER_WINDOW) {
              if (windowIdx < maxWindows) {
                System.arraycopy(currentPeaks, 0, amps[windowIdx], 0, PEAKS_PER_WINDOW);
              }
              windowIdx++;
              peakIdx = 0;
              peakMax = 0f;
              Arrays.fill(currentPeaks, 0f);
            }
          }
        }
      }

      // A trailing partial window keeps its in-progress peak, and its remaining slots stay zero.
      if (peakIdx > 0) {
        currentPeaks[peakIdx] = peakMax;
        if (windowIdx < maxWindows) {
          System.arraycopy(currentPeaks, 0, amps[windowIdx], 0, PEAKS_PER_WINDOW);
        }
        windowIdx++;
      }

      close(vf, vfClass);

      VanillaPCMCache cache = new VanillaPCMCache();
      cache.sampleRate = rate;
      cache.totalWindows = windowIdx;
      // Trims the envelope to the windows actually produced.
      cache.amplitudeEnvelope = Arrays.copyOf(amps, windowIdx);
      DebugLog.info("VanillaPCMCache: %d windows, %d rate, %d channels, %d decimation, %d peaks/win",
          windowIdx, rate, channels, decimation, PEAKS_PER_WINDOW);
      return cache;

    } catch (Exception e) {
      DebugLog.info("VanillaPCMCache.decode: %s", e.getMessage());
      return null;
    }
  }

  /**
   * Computes {@code numBars} bar values for the given elapsed playback position.
   * Spreads the 16 peak values of the matching 100 ms envelope window
   * across the bars. Values are sqrt-scaled and clamped to 1.0.
   */
  public void getBars(float[] bars, int numBars, long elapsedMs) {
    // Leaves bars unchanged when nothing was decoded.
    if (amplitudeEnvelope == null || totalWindows == 0) {
      return;
    }

    // 2350 ms selects window 23; positions past the end keep showing the last window.
    int currentWindow = (int) (elapsedMs / 100);
    if (currentWindow < 0) {
      currentWindow = 0;
    }
    if (currentWindow >= totalWindows) {
      currentWindow = totalWindows - 1;
    }

    float[] peaks = amplitudeEnvelope[currentWindow];

    for (int i = 0; i < numBars; i++) {
      // With 32 bars each peak feeds two bars; with 8 bars only the even-numbered peaks are shown.
      int p = (i * PEAKS_PER_WINDOW) / numBars;
      if (p >= PEAKS_PER_WINDOW) {
        p = PEAKS_PER_WINDOW - 1;
      }
      float amp = peaks[p];
      // Amplitudes at or above about 0.286 saturate at 1.0; an amplitude of 0.1 gives about 0.59.
      bars[i] = Math.min(1.0f, (float) Math.sqrt(amp * 3.5f));
    }
  }

  /**
   * Matches exact parameter types among declared methods, which may be non-public, hence the
   * setAccessible call.
   */
  private static Method findReadMethod(Class<?> cls) {
    for (Method m : cls.getDeclaredMethods()) {
      if (m.getName().equals("read") && m.getParameterCount() == 6) {
        Class<?>[] params = m.getParameterTypes();
        if (params[0] == byte[].class && params[1] == int.class
            && params[2] == int.class && params[3] == int.class
            && params[4] == int.class && params[5] == int[].class) {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * Close failures are ignored so they never replace a decode result.
   */
  private static void close(Object vf, Class<?> cls) {
    try {
      cls.getMethod("close").invoke(vf);
    } catch (Exception ignored) {
    }
  }
}
