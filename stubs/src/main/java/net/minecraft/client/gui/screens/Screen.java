// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-window GUI. It draws its widgets in the order added, gives a click to the first child that
 * takes it (which then has focus), sends keys and characters to the focused child, and closes on
 * Escape.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) { this.title = title; }

    /** Sets the screen up at the given GUI size; a screen shown again rebuilds its widgets. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (initialized) {
            rebuildWidgets();
        } else {
            initialized = true;
            init();
        }
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        init();
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    /**
     * The widget is only drawn and given input here; the game's Screen also keeps it in a list of
     * narratables.
     */
    public <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.remove(r);
        children.remove(widget);
        if (focused == widget) clearFocus();
    }

    public List<? extends GuiEventListener> children() { return children; }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    private void clearFocus() { setFocused(null); }

    @Override public void setFocused(boolean focused) {}
    @Override public boolean isFocused() { return true; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Host side: draws the screen, then the tooltip of the widget under the mouse. */
    public void extractRenderStateWithTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (int i = renderables.size() - 1; i >= 0; i--) {
            if (renderables.get(i) instanceof AbstractWidget w && w.visible && w.isHovered() && w.getTooltip() != null) {
                String text = w.getTooltip().message().getString();
                int tw = font.width(text);
                int x = Math.max(4, Math.min(mouseX + 12, width - tw - 8));
                int y = Math.max(4, Math.min(mouseY - 12, height - 17));
                graphics.fill(x - 3, y - 3, x + tw + 3, y + 12, 0xF0100010);
                graphics.text(font, text, x, y, 0xFFFFFFFF, true);
                return;
            }
        }
    }

    public void tick() {}

    public boolean isPauseScreen() { return true; }

    public void onClose() { minecraft.gui.setScreen(null); }

    /**
     * Escape always closes the screen here, while the game's Screen first asks shouldCloseOnEsc
     * and also moves focus with Tab and the arrow keys, which this stub does not.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(event);
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
    }

    /** Goes to the first child under the mouse. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.isMouseOver(mouseX, mouseY)) return child.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        return false;
    }
}
