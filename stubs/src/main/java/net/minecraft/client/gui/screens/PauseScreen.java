// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The game menu; only its "Back to Game" button is stood in. */
public class PauseScreen extends Screen {

    /**
     * The game's constructor takes a flag for whether the menu's buttons are shown; this one takes
     * none.
     */
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> onClose())
                .bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
    }
}
