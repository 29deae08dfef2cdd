/*
 * Keeps a short queue of toast notifications and draws them as panels that slide in from the right
 * edge of the screen and stack downward from the top. The static show and notify methods build a
 * Notification and push it. Push appends to a deque capped at three entries and plays a
 * rate-limited toast sound. The render callback, registered once by init, moves each toast's slide
 * offset every frame, drops toasts that have slid out, and draws the rest in queue order with the
 * oldest at the top. Nothing is shown until init has run.
 */
package com.pelnotra.hud;

import com.pelnotra.SongInfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * Toast notification system.
 * Slides toasts in from the top-right corner with a colored icon strip.
 */
public class NotificationManager {

    /**
     * Null until init runs; every public entry point returns without effect while it is null, so
     * notifications raised earlier are lost.
     */
    private static NotificationManager instance;

    // ── Toast styling ─────────────────────────────────────────────────────────
    private static final int PANEL_WIDTH    = 180;
    private static final int PANEL_HEIGHT   = 34;
    private static final int MAX_VISIBLE    = 3;         // stack up to 3 toasts
    private static final int MARGIN         = 8;

    // ── State ─────────────────────────────────────────────────────────────────
    private final Deque<ActiveNotification> queue = new ArrayDeque<>();
    /**
     * Starts at 0 so the first push always passes the 500 ms check in playSound.
     */
    private long lastSoundPlayedMs = 0;                  // rate-limit ding sounds

    /**
     * Pairs a Notification with its per-frame animation state; slideX starts at PANEL_WIDTH + 10 =
     * 190, past the off-screen threshold, so a new toast slides in from beyond the right edge.
     */
    private static class ActiveNotification {
        final Notification notification;
        float slideX;     // 0 = fully on-screen, PANEL_WIDTH = off-screen
        boolean slidingOut;
        ActiveNotification(Notification notification) {
            this.notification = notification;
            this.slideX = PANEL_WIDTH + 10;
            this.slidingOut = false;
        }
    }

    private NotificationManager() { }

    /**
     * Idempotent: the render callback is registered only on the first call, so calling init twice
     * does not draw every toast twice.
     */
    public static void init() {
        if (instance == null) {
            instance = new NotificationManager();
            HudElementRegistry.addLast(
                    Identifier.fromNamespaceAndPath("musicplayer", "notifications"),
                    instance::render
            );
        }
    }

    /**
     * Show a Now Playing notification.
     * Usage: NotificationManager.showNowPlaying(songInfo);
     */
    public static void showNowPlaying(SongInfo song) {
        if (instance == null) return;
        String title = song.getTitle();
        String subtitle = song.getArtist();
        // Null or empty titles fall back to "Unknown" and missing artists to an empty subtitle,
        // which renderPanel then skips; the song itself must not be null.
        String displayTitle = (title != null && !title.isEmpty()) ? title : "Unknown";
        String displaySub   = (subtitle != null && !subtitle.isEmpty()) ? subtitle : "";
        Notification n = new Notification(displayTitle, displaySub, System.currentTimeMillis(), 4000L, 0xFF00AA00);
        instance.push(n);
    }

    /**
     * Show a system notification (for Minecraft sounds or system messages).
     * Usage: NotificationManager.showSystem(message);
     */
    public static void showSystem(String message) {
        if (instance == null) return;
        // The message becomes the title with an empty subtitle; the blue strip sets system
        // messages apart from the green used for songs.
        Notification n = new Notification(message, "", System.currentTimeMillis(), 4000L, 0xFF0088FF);
        instance.push(n);
    }

    /**
     * Show a custom notification with the default icon color.
     * Usage: NotificationManager.notify("Title", "Subtitle");
     */
    public static void notify(String title, String subtitle) {
        if (instance == null) return;
        Notification n = new Notification(title, subtitle, System.currentTimeMillis(), 4000L, 0xFF00AA00);
        instance.push(n);
    }

    /**
     * Show a custom notification with explicit icon color.
     * Usage: NotificationManager.notify("Title", "Subtitle", 0xFF00AA44);
     */
    public static void notify(String title, String subtitle, int iconColor) {
        if (instance == null) return;
        Notification n = new Notification(title, subtitle, System.currentTimeMillis(), 4000L, iconColor);
        instance.push(n);
    }

    private void push(Notification n) {
        queue.addLast(new ActiveNotification(n));
        // Remove oldest if we exceed max visible
        while (queue.size() > MAX_VISIBLE) queue.pollFirst();
        playSound();
    }

    private void playSound() {
        long now = System.currentTimeMillis();
        // Sounds closer than 500 ms apart are skipped, so a burst of pushes gives one ding; the
        // timestamp moves only when the check passes, so pushes every 400 ms play at 0, 800, 1600
        // ms and so on.
        if (now - lastSoundPlayedMs > 500) {
            Minecraft m = Minecraft.getInstance();
            if (m != null && m.getSoundManager() != null) {
                m.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_IN, 1.0f));
            }
            lastSoundPlayedMs = now;
        }
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    private void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;

        // Update slide animations
        Iterator<ActiveNotification> it = queue.iterator();
        while (it.hasNext()) {
            ActiveNotification an = it.next();

            // Expiry is checked only while a toast is sliding in or resting; once slidingOut is
            // set it is never cleared.
            if (!an.slidingOut) {
                if (an.notification.isExpired()) an.slidingOut = true;
            }

            float target = an.slidingOut ? (PANEL_WIDTH + 10) : 0;
            // Each frame closes 20% of the gap to the target, so speed follows the frame rate:
            // sliding in from 190 gives 152, 121.6, 97.3 and so on, snapped to 0 once below 0.5;
            // sliding out from 0 passes 180 on the fourteenth frame and is removed.
            an.slideX += (target - an.slideX) * 0.2f;

            if (an.slidingOut && an.slideX > PANEL_WIDTH) {
                // Removal goes through the iterator because the deque is being iterated; removing
                // from queue directly here would make the iterator throw.
                it.remove();
                continue;
            }
            if (!an.slidingOut && an.slideX < 0.5f) {
                an.slideX = 0;
            }
        }

        // Render each visible notification
        int screenWidth  = client.getWindow().getGuiScaledWidth();
        int startY = MARGIN;
        for (ActiveNotification an : queue) {
            if (an.slidingOut && an.slideX > PANEL_WIDTH) continue;
            // An offset of 0 puts the panel's right edge MARGIN px from the screen edge: on a 400
            // px wide scaled screen the panel spans 212 to 392, and a larger slideX shifts it
            // right.
            int panelLeft = screenWidth - MARGIN - PANEL_WIDTH + (int) an.slideX;
            renderPanel(graphics, an.notification, panelLeft, startY, screenWidth);
            // Slots follow queue position, so when the top toast is removed the others jump up 36
            // px rather than sliding.
            startY += PANEL_HEIGHT + 2; // stack with a 2px gap
        }
    }

    private void renderPanel(GuiGraphicsExtractor graphics, Notification n, int panelLeft, int panelTop, int screenWidth) {
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;

        // The right edge is clamped to screenWidth - MARGIN, so a sliding panel narrows instead of
        // crossing the margin: at slideX 100 on a 400 px screen it spans 312 to 392.
        int panelRight = Math.min(panelLeft + PANEL_WIDTH, screenWidth - MARGIN);
        int panelBottom = panelTop + PANEL_HEIGHT;

        // ── Background panel (semi-transparent dark) ─────────────────────────
        graphics.fill(panelLeft, panelTop, panelRight, panelBottom, 0xE02D2D2D);

        // ── Color icon block (left edge, solid app-color) ────────────────────
        graphics.fill(panelLeft, panelTop, panelLeft + 4, panelBottom, n.iconColor() | 0xFF000000);

        // ── Title text ──────────────────────────────────────────────────────
        int textLeft = panelLeft + 10;
        // Text starts 10 px in, clearing the 4 px strip; the strip color is ORed with 0xFF000000,
        // so a color given without alpha, such as 0x00AA44, still draws opaque.
        int textTop  = panelTop + 3;

        // Title (white)
        String title = n.title();
        // Titles over 22 characters are cut to 20 plus "..", so at most 22 characters are drawn;
        // the limit counts characters, not pixels.
        if (title.length() > 22) title = title.substring(0, 20) + "..";
        graphics.text(font, title, textLeft, textTop, 0xFFFFFFFF, true);

        // Subtitle (gray) - only if present
        if (n.subtitle() != null && !n.subtitle().isEmpty()) {
            int subTop = textTop + 12;
            String sub = n.subtitle();
            // Subtitles follow the same rule with a 28-character limit (26 kept plus ".."), drawn
            // 12 px below the title.
            if (sub.length() > 28) sub = sub.substring(0, 26) + "..";
            graphics.text(font, sub, textLeft, subTop, 0xFFAAAAAA, true);
        }
    }
}
