/*
 * Shows one centered caption near the bottom of the screen with the song title, playback position
 * and duration, fading in and out over a fixed four-second window. The show methods store the
 * title, subtitle and start time in instance fields. The render callback, registered by the
 * private constructor that init calls once, reads those fields every frame and turns itself off
 * when the window ends. The position comes from the vanilla player or the audio engine, depending
 * on the manager's current source. Calls to show before init are ignored.
 */
package com.pelnotra.hud;

import com.pelnotra.MusicPlayerManager;
import com.pelnotra.MusicPlayerScreen;
import com.pelnotra.MusicPlayerScreenLegacy;
import com.pelnotra.SongInfo;
import com.pelnotra.VanillaMusicPlayer;
import com.pelnotra.VanillaTrack;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class NowPlayingHud {

    private static NowPlayingHud instance;

    // ── Timing ────────────────────────────────────────────────────────────────
    private static final long DISPLAY_MS       = 4000;  // how long to show
    private static final long FADE_IN_MS       = 200;   // fade-in duration
    private static final long FADE_OUT_MS      = 500;   // fade-out duration

    // ── State ─────────────────────────────────────────────────────────────────
    private String  currentTitle      = "";
    private String  currentSubtitle   = "";
    private long    showStartedMs     = 0;
    private boolean active            = false;

    /**
     * Registering here ties the HUD element to the single instance, which init creates only once.
     */
    private NowPlayingHud() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("musicplayer", "now_playing_hud"),
                this::render
        );
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    public static void init() {
        if (instance == null) instance = new NowPlayingHud();
    }

    // ── Events ────────────────────────────────────────────────────────────────

    public static void show(SongInfo song) {
        // The SongInfo must be non-null; an empty title is passed through as is, unlike the null
        // case.
        show(song.getTitle() != null ? song.getTitle() : "Unknown",
             song.getArtist() != null ? song.getArtist() : "");
    }

    public static void show(String title, String subtitle) {
        if (instance == null) return;
        instance.currentTitle = title != null ? title : "Unknown";
        instance.currentSubtitle = subtitle != null ? subtitle : "";
        // Calling show again while visible restarts the window and the fade-in.
        instance.showStartedMs = System.currentTimeMillis();
        instance.active = true;
    }

    // ── Render ────────────────────────────────────────────────────────────────

    private void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (!active) return;

        Minecraft client = Minecraft.getInstance();
        if (client == null) return;

        // Don't render if our own screen is open
        if (client.gui.screen() instanceof MusicPlayerScreen) return;
        if (client.gui.screen() instanceof MusicPlayerScreenLegacy) return;

        // The clock keeps running while the player screen hides the caption, so that hidden time
        // still counts against the 4000 ms.
        long elapsed = System.currentTimeMillis() - showStartedMs;
        if (elapsed > DISPLAY_MS) {
            active = false;
            return;
        }

        // Compute alpha
        float alpha = 1.0f;
        // Alpha ramps linearly: 100 ms elapsed gives 0.5 during the 200 ms fade-in, 3750 ms gives
        // (4000 - 3750) / 500 = 0.5 during the fade-out, and anything from 200 to 3500 ms is fully
        // opaque.
        if (elapsed < FADE_IN_MS) {
            alpha = (float) elapsed / FADE_IN_MS;
        } else if (elapsed > DISPLAY_MS - FADE_OUT_MS) {
            alpha = (float) (DISPLAY_MS - elapsed) / FADE_OUT_MS;
        }

        // Get music position
        MusicPlayerManager manager = MusicPlayerManager.getInstance();
        boolean isMc = (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT);
        long pos, dur;
        if (isMc) {
            VanillaMusicPlayer vp = VanillaMusicPlayer.getInstance();
            pos = vp.getElapsedMs();
            VanillaTrack vt = vp.getCurrentTrack();
            // A missing vanilla track gives duration 0, which prints as "?:??" below.
            dur = (vt != null) ? vt.durationSeconds() * 1000L : 0;
        } else {
            pos = manager.getEngine().getPositionMs();
            dur = manager.getEngine().getDurationMs();
        }

        String posStr = formatTime(pos);
        String durStr = (dur > 0) ? formatTime(dur) : "?:??";

        String title = currentTitle;
        Font font = client.font;
        int maxTextWidth = 320;

        String text = title + " — " + posStr + " / " + durStr;
        // Each pass removes three characters and adds two dots, making the title one character
        // shorter, until the whole line fits in 320 px or the title is down to two characters.
        while (font.width(text) > maxTextWidth && title.length() > 2) {
            title = title.substring(0, title.length() - 3) + "..";
            text = title + " — " + posStr + " / " + durStr;
        }

        int screenWidth  = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();
        int x = screenWidth / 2;
        int y = screenHeight - 60;

        // Render main text
        int color = ((int)(alpha * 255) << 24) | 0xFFFFFF;
        // Alpha goes into the top byte of the color: 0.5 gives 127, i.e. 0x7FFFFFFF, and at 0 ms
        // elapsed the text is fully transparent.
        graphics.text(font, text, x - font.width(text) / 2, y, color, true);

        // Optional subtitle
        if (!currentSubtitle.isEmpty()) {
            // The subtitle's alpha tops out at 180, so even at full opacity it stays partly
            // transparent.
            int subColor = ((int)(alpha * 180) << 24) | 0xAAAAAA;
            graphics.text(font, currentSubtitle, x - font.width(currentSubtitle) / 2, y + 10, subColor, true);
        }
    }

    /**
     * Minutes are not wrapped into hours: 125000 ms prints 2:05 and 3723000 ms prints 62:03;
     * negative input prints 0:00.
     */
    private static String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long totalSeconds = ms / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }
}
