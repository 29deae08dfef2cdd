package com.pelnotra.widget;

import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.theme.ColorTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Flat button in the current theme's colours. setActive only highlights it (a selected tab, an
 * enabled shuffle); it is not vanilla's disabled state, so an inactive button still clicks.
 */
public class FlatButton extends AbstractWidget {

    private final Runnable onPress;
    private boolean highlighted = false;

    public FlatButton(int x, int y, int width, int height, Component message, Runnable onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void setActive(boolean active) {
        this.highlighted = active;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ColorTheme th = ColorTheme.get(MusicPlayerConfig.getInstance().getThemeId());
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        g.fill(x, y, x + w, y + h, highlighted ? th.listSelected() : (isHovered() ? th.listHover() : th.listBg()));
        // A 1px accent line under a highlighted button, the theme border otherwise.
        g.fill(x, y + h - 1, x + w, y + h, highlighted ? th.accent() : th.panelBorder());
        g.centeredText(Minecraft.getInstance().font, getMessage(), x + w / 2, y + (h - 8) / 2,
                highlighted ? th.accent() : th.text());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}

    /**
     * A left click inside the button, regardless of the highlight.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress.run();
    }
}
