// Stand-in for Minecraft's net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Holds the open screen and draws the game's own HUD text (the "Now Playing" line above the hotbar). */
public class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    private String overlayMessage;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /** Opens the screen at the window's GUI size; null shows none. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            Window window = minecraft.getWindow();
            screen.init(minecraft, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Shows "Now Playing: <name>" above the hotbar for 3 seconds. */
    public void setNowPlaying(Component name) {
        overlayMessage = "Now Playing: " + name.getString();
        overlayMessageTime = 60;
    }

    /** Host side: once per client tick. */
    public void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    /** Host side: draws the game's HUD; the mod's HUD elements and the screen go on top. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (overlayMessageTime <= 0 || overlayMessage == null) return;
        int alpha = Math.min(255, overlayMessageTime * 255 / 20);
        if (alpha <= 8) return;
        Window window = minecraft.getWindow();
        graphics.centeredText(minecraft.font, overlayMessage, window.getGuiScaledWidth() / 2,
                window.getGuiScaledHeight() - 68, (alpha << 24) | 0xFFFFFF);
    }
}
