// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shows the "Now Playing" toast in the top right corner for 5 seconds (100 ticks). */
public class ToastManager {
    private final Minecraft minecraft;
    private int nowPlayingTicks;

    public ToastManager(Minecraft minecraft) { this.minecraft = minecraft; }

    public void showNowPlayingToast() { nowPlayingTicks = 100; }

    /** Host side: once per client tick. */
    public void tick() {
        if (nowPlayingTicks > 0) nowPlayingTicks--;
    }

    /** Host side: draws the toasts, over everything else. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        if (nowPlayingTicks <= 0) return;
        int right = graphics.image().getWidth();
        graphics.fill(right - 160, 0, right, 32, 0xF0202020);
        graphics.text(minecraft.font, "Now Playing", right - 150, 12, 0xFFFFFF00, false);
    }
}
