// Stand-in for Minecraft's net.minecraft.client.gui.components.Button.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A grey box with a centred label; a left click, or Enter/Space while focused, presses it. */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void onPress() { onPress.onPress(this); }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) return false;
        int k = event.key();
        if (k != 257 && k != 32 && k != 335) return false; // ENTER, SPACE, KP_ENTER
        onPress();
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        // The game draws a button from its widget sprites; this stub fills flat colours instead,
        // with a white border while hovered or focused.
        int face = isHovered() || isFocused() ? 0xFF8C8CA8 : 0xFF6F6F6F;
        graphics.fill(x, y, x + width, y + height, isHovered() || isFocused() ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, face);
        Font font = Minecraft.getInstance().font;
        // A label too wide for the button is clipped here, where the game scrolls it back and
        // forth.
        graphics.enableScissor(x + 2, y, x + width - 2, y + height);
        graphics.centeredText(font, getMessage(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
        graphics.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() { return new Button(x, y, width, height, message, onPress); }
    }
}
