/*
 * Registers a HUD element that, each frame, draws 32 spectrum bars centred near the bottom of the
 * screen in the theme's accent colour. The bar levels come from the soundtrack state manager when
 * the current song source is Minecraft, and from the audio engine otherwise. Nothing is drawn when
 * the visualizer is disabled, a screen is open, nothing is playing, or no bar carries data.
 */
package com.pelnotra.hud;

import com.pelnotra.AudioEngine;
import com.pelnotra.MusicPlayerManager;
import com.pelnotra.VanillaMusicPlayer;
import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.player.SoundtrackStateManager;
import com.pelnotra.theme.ColorTheme;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Renders spectrum bars at the bottom of the screen.
 */
public class AudioVisualizerHud {

    private static boolean registered = false;

    public static void init() {
        // Guards against adding the same HUD element twice if init is called again.
        if (registered) return;
        registered = true;

        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("musicplayer", "visualizer"),
                AudioVisualizerHud::render
        );
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        MusicPlayerConfig cfg = MusicPlayerConfig.getInstance();
        if (!cfg.isVisualizerEnabled()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() != null) return;

        MusicPlayerManager mgr = MusicPlayerManager.getInstance();
        boolean isMc = mgr.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT;

        // For Minecraft music, playback state comes from the vanilla player; for other sources,
        // the engine must be active and not paused.
        boolean playing = isMc
                ? VanillaMusicPlayer.getInstance().isPlaying()
                : mgr.getEngine().isActive() && !mgr.getEngine().isPaused();

        if (!playing) return;

        float[] bars = new float[32];
        boolean hasData = false;

        if (!isMc) {
            AudioEngine engine = mgr.getEngine();
            engine.getVisualizerBars(bars, 32);
            for (float b : bars) {
                // Engine bars count as data only if some level exceeds 0.01, whereas the
                // soundtrack manager reports this itself through its return value.
                if (b > 0.01f) { hasData = true; break; }
            }
        } else {
            SoundtrackStateManager ssm = SoundtrackStateManager.getInstance();
            hasData = ssm.getVisualizerBars(bars, 32);
        }

        if (!hasData) return;

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        
        int barW = 3;
        int barGap = 2;
        // With 32 bars this is 32 * (3 + 2) - 2 = 158 pixels, and x centres that span.
        int totalW = bars.length * (barW + barGap) - barGap;
        int x = (screenWidth - totalW) / 2;
        int y = screenHeight - 50;
        int maxH = 25;

        ColorTheme th = ColorTheme.get(cfg.getThemeId());
        int color = th.accent();

        for (int i = 0; i < bars.length; i++) {
            // Bars grow upward from a baseline 50 pixels above the bottom, so a level of 0.4 gives
            // round(10.0) = 10 pixels.
            int h = Math.round(bars[i] * maxH);
            // Levels below 0.02 round to zero height and are not drawn.
            if (h > 0) {
                graphics.fill(
                        x + i * (barW + barGap),
                        y - h,
                        x + i * (barW + barGap) + barW,
                        y,
                        color
                );
            }
        }
    }
}
