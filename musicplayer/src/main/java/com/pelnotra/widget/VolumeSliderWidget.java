/*
 * Draws a 0–100 % bar from the config volume each frame, and turns the pointer's x into a level
 * that is written to the config, then the engine, then the HUD indicator. A click starts a drag,
 * so every later mouseDragged keeps setting the level until mouseReleased ends it. While no drag
 * is running, drag and release events return false and are left to other widgets.
 */
package com.pelnotra.widget;

import com.pelnotra.MusicPlayerManager;
import com.pelnotra.hud.MiniPlayerHud;
import com.pelnotra.theme.ColorTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Volume slider (0-100 %). It reads the level from the config each frame, and a click or drag
 * applies it as the settings panel's volume slider does: config, engine, then the HUD indicator.
 */
public class VolumeSliderWidget extends AbstractWidget {

    private final MusicPlayerManager manager;
    /**
     * Set by onClick and cleared on release; mouseDragged and mouseReleased act only while it is
     * true.
     */
    private boolean dragging = false;

    public VolumeSliderWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.literal("Volume"));
        this.manager = MusicPlayerManager.getInstance();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ColorTheme th = ColorTheme.get(manager.getConfig().getThemeId());
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // Clamped for drawing only, so a stored 1.3 still draws a full bar labelled 100%.
        float v = Math.max(0f, Math.min(1f, manager.getConfig().getVolume()));
        int fillW = Math.round(v * w);
        g.fill(x, y, x + w, y + h, th.listBg());
        if (fillW > 0) g.fill(x, y, x + fillW, y + h, th.listSelected());
        // 2px knob at the level, kept inside the slider.
        int kx = Math.min(x + w - 2, x + fillW);
        g.fill(kx, y, kx + 2, y + h, th.accent());
        g.centeredText(Minecraft.getInstance().font, Math.round(v * 100) + "%", x + w / 2, y + (h - 8) / 2, th.text());
    }

    private void setFromMouse(double mouseX) {
        // The pointer may leave the slider during a drag: 30 px left of a 100 px slider gives
        // -0.3, which becomes 0.
        float v = (float) Math.max(0.0, Math.min(1.0, (mouseX - getX()) / getWidth()));
        manager.getConfig().setVolume(v);
        manager.getEngine().setVolume(v);
        MiniPlayerHud.showVolumeIndicator(v);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Set before the first level is applied, so the drag events that follow keep updating from
        // this press.
        dragging = true;
        setFromMouse(event.x());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!dragging) return false;
        setFromMouse(event.x());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!dragging) return false;
        dragging = false;
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
