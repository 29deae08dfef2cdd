// Stand-in for Minecraft's net.minecraft.client.gui.components.ObjectSelectionList.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A scrolling list of rows, each itemHeight high and getRowWidth() wide, centred in the widget,
 * starting 2 px below its top. Clicks go to the row under the mouse; the scrollbar can be dragged.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private boolean scrolling;
    private E selected;
    private E hovered;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    public List<E> children() { return children; }

    protected void clearEntries() {
        children.clear();
        selected = null;
        hovered = null;
        setScrollAmount(scrollAmount);
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public int getItemCount() { return children.size(); }

    public void setSelected(E entry) { this.selected = entry; }

    /** The row under the mouse at the last frame drawn. */
    public E getHovered() { return hovered; }

    public int getRowWidth() { return 220; }

    public int getRowLeft() { return getX() + width / 2 - getRowWidth() / 2; }

    public int getRowRight() { return getRowLeft() + getRowWidth(); }

    protected int getRowTop(int index) { return getY() + 2 - (int) scrollAmount + index * itemHeight; }

    protected int scrollBarX() { return getRowRight() + 6; }

    protected int contentHeight() { return children.size() * itemHeight + 4; }

    public int maxScrollAmount() { return Math.max(0, contentHeight() - height); }

    public void setScrollAmount(double amount) { scrollAmount = Math.max(0, Math.min(maxScrollAmount(), amount)); }

    /** Scrolls so that the entry's row is in the middle of the list. */
    public void centerScrollOn(E entry) {
        setScrollAmount(children.indexOf(entry) * itemHeight + itemHeight / 2 - height / 2);
    }

    private void positionEntries() {
        for (int i = 0; i < children.size(); i++) {
            Entry<E> e = children.get(i);
            e.x = getRowLeft();
            e.y = getRowTop(i);
            e.width = getRowWidth();
            e.height = itemHeight;
        }
    }

    protected E getEntryAtPosition(double mouseX, double mouseY) {
        if (mouseX < getRowLeft() || mouseX >= getRowRight() || mouseY < getY() || mouseY >= getY() + height) return null;
        int rel = (int) Math.floor(mouseY - getY() - 2 + scrollAmount);
        int index = rel < 0 ? -1 : rel / itemHeight;
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    private int thumbHeight() {
        return Math.max(8, Math.min(height - 8, height * height / contentHeight()));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        setScrollAmount(scrollAmount);
        positionEntries();
        hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        graphics.enableScissor(getX(), getY(), getX() + width, getY() + height);
        for (E e : new ArrayList<>(children)) {
            int ex = e.getX(), ey = e.getY(), ew = e.getWidth(), eh = e.getHeight();
            if (ey + eh < getY() || ey > getY() + height) continue;
            if (e == selected) {
                graphics.fill(ex, ey, ex + ew, ey + eh, isFocused() ? 0xFFFFFFFF : 0xFF808080);
                graphics.fill(ex + 1, ey + 1, ex + ew - 1, ey + eh - 1, 0xFF000000);
            }
            e.extractContent(graphics, mouseX, mouseY, e == hovered, partialTick);
        }
        graphics.disableScissor();
        int max = maxScrollAmount();
        if (max > 0) {
            int sx = scrollBarX();
            int thumb = thumbHeight();
            int ty = getY() + (int) (scrollAmount * (height - thumb) / max);
            graphics.fill(sx, getY(), sx + 6, getY() + height, 0xFF000000);
            graphics.fill(sx, ty, sx + 6, ty + thumb, 0xFF808080);
            graphics.fill(sx, ty, sx + 5, ty + thumb - 1, 0xFFC0C0C0);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        positionEntries();
        int sx = scrollBarX();
        if (event.button() == 0 && maxScrollAmount() > 0 && event.x() >= sx && event.x() < sx + 6) {
            scrolling = true;
            return true;
        }
        E entry = getEntryAtPosition(event.x(), event.y());
        if (entry != null && entry.mouseClicked(event, doubleClick)) {
            // As when the game focuses a row: it becomes the selection if it is still listed.
            if (children.contains(entry)) setSelected(entry);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!scrolling || event.button() != 0) return false;
        if (event.y() < getY()) setScrollAmount(0);
        else if (event.y() > getY() + height) setScrollAmount(maxScrollAmount());
        else setScrollAmount(scrollAmount + dragY * maxScrollAmount() / Math.max(1, height - thumbHeight()));
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean was = scrolling && event.button() == 0;
        if (was) scrolling = false;
        return was;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    /**
     * The list narrates nothing in this stub, while the game's list narrates the hovered or
     * selected row and its position.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}

    /** One row. Its bounds are set by the list before each frame and each click. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x, y, width, height;

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public abstract Component getNarration();

        public int getX() { return x; }
        public int getY() { return y; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }

        @Override public void setFocused(boolean focused) {}
        /**
         * This always reports false here, while the game's Entry reports whether its list has
         * focused it.
         */
        @Override public boolean isFocused() { return false; }
    }
}
