package com.pelnotra;

import com.pelnotra.theme.ColorTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A titled panel over a dimmed background, with a Done button. Done or Escape returns to the
 * screen that opened it, which rebuilds its widgets, so what changed here shows there at once.
 */
abstract class PanelScreen extends Screen {

    protected final Screen parent;
    protected final MusicPlayerManager manager = MusicPlayerManager.getInstance();
    /**
     * The panel's content column.
     */
    protected int left, panelW;

    protected PanelScreen(String title, Screen parent) {
        super(Component.literal(title));
        this.parent = parent;
    }

    @Override
    protected void init() {
        panelW = Math.min(340, width - 40);
        left = (width - panelW) / 2;
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 30, height - 28, 60, 20).build());
    }

    protected ColorTheme theme() {
        return ColorTheme.get(manager.getConfig().getThemeId());
    }

    /**
     * The background, the panel and its title, then the widgets.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ColorTheme th = theme();
        graphics.fill(0, 0, width, height, 0xC0000000);
        graphics.fill(left - 4, 8, left + panelW + 4, height - 34, th.panelBg());
        graphics.centeredText(font, title, width / 2, 14, th.titleText());
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return manager.getConfig().isPauseOnOpen() && minecraft != null && minecraft.level != null;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
