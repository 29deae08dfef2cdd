/*
 * Scrollable song picker for editing a playlist. It lists the playlist's songs first, checked and
 * in playlist order, then the remaining songs unchecked, and records which are checked by path in
 * checkedPaths. Each row handles its own clicks: the checkbox area, an unchecked row, or any row
 * when no playlist is being edited toggles membership, and shift extends the toggle over a range.
 * The arrow strip moves a checked row by one, and the rest of a checked row starts a drag. The
 * outer list turns vertical mouse motion into adjacent swaps through moveEntryUp/moveEntryDown,
 * which also reorder the edited Playlist, and getOrderedPaths reads the checked paths back in row
 * order.
 */
package com.pelnotra.widget;

import com.pelnotra.Playlist;
import com.pelnotra.SongInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Rows are SongCheckEntry instances; their order in children() is the order reported by
 * getOrderedPaths.
 */
public class CheckboxSongListWidget extends ObjectSelectionList<CheckboxSongListWidget.SongCheckEntry> {

    /**
     * Receives the clicked song and the mouse position truncated to int; a single callback is
     * held, and setting it replaces the previous one.
     */
    public interface RightClickCallback {
        void run(SongInfo song, int mouseX, int mouseY);
    }

    /**
     * Decides checked state everywhere in rendering, clicking and reordering; getCheckedPaths
     * returns this same live set, not a copy.
     */
    private final Set<String> checkedPaths;
    private RightClickCallback onRightClick = null;

    public void setOnRightClick(RightClickCallback cb) {
        this.onRightClick = cb;
    }

    /**
     * Null until setPlaylistSongs runs; while null, arrows are not drawn, every left click
     * toggles, and no drag can start.
     */
    private Playlist editingPlaylist;

    // Drag state
    SongCheckEntry dragSource;
    /**
     * Set by a left press on a draggable row and cleared by left release.
     */
    boolean dragging;
    /**
     * Total displacement is always measured from this press position rather than from the previous
     * event, so rounding errors don't build up over many small moves.
     */
    double dragStartY;
    int dragAccumulatedSwaps; // swaps already applied during the current drag
    /**
     * Kept to convert a pixel drag distance into a number of rows.
     */
    private final int rowHeight;
    /**
     * Anchor for shift-range toggles, -1 before any toggle; it is a row index, so it refers to
     * whatever row sits there at the next shift-click.
     */
    private int lastClickedIndex = -1;

    public CheckboxSongListWidget(Minecraft minecraft, int width, int height, int y, int rowHeight,
                                   Set<String> initiallyChecked) {
        super(minecraft, width, height, y, rowHeight);
        // Copied into a new HashSet so toggling never changes the caller's set.
        this.checkedPaths = new HashSet<>(initiallyChecked);
        this.rowHeight = rowHeight;
    }

    /**
     * Discards any earlier check state and replaces it with the playlist's paths before rebuilding
     * the rows. Songs from allSongs whose path is already in the playlist are skipped, so each
     * such song appears once, as a checked row.
     */
    public void setPlaylistSongs(Playlist playlist, List<SongInfo> allSongs) {
        this.editingPlaylist = playlist;
        this.clearEntries();
        checkedPaths.clear();
        for (SongInfo s : playlist.getSongs())
            checkedPaths.add(s.getPath());
        // Add playlist songs first (checked, in playlist order)
        for (SongInfo s : playlist.getSongs())
            addEntry(new SongCheckEntry(s, true));
        // Then add available songs not in playlist
        for (SongInfo s : allSongs)
            if (!checkedPaths.contains(s.getPath()))
                addEntry(new SongCheckEntry(s, false));
    }

    public Set<String> getCheckedPaths() { return checkedPaths; }

    /**
     * Keeps checked rows in top-to-bottom order; e.g. rows A(checked), B(checked), C(unchecked)
     * dragged into B, A, C give [B, A].
     */
    public List<String> getOrderedPaths() {
        return children().stream()
                .map(e -> e.song.getPath())
                .filter(checkedPaths::contains)
                .collect(Collectors.toList());
    }

    @Override
    public int getRowWidth() {
        return this.width - 20;
    }

    @Override
    protected int scrollBarX() {
        return this.getX() + this.width - 6;
    }

    // ==================== Reorder ====================

    void moveEntryUp(SongCheckEntry entry) {
        // Does nothing at the top row or when the row above is unchecked, so a checked row never
        // moves past an unchecked one; the Playlist is told before the two rows swap.
        int idx = children().indexOf(entry);
        if (idx <= 0) return;
        SongCheckEntry above = children().get(idx - 1);
        if (!checkedPaths.contains(above.song.getPath())) return;
        if (editingPlaylist != null) editingPlaylist.moveSongUp(entry.song);
        children().set(idx, above);
        children().set(idx - 1, entry);
    }

    void moveEntryDown(SongCheckEntry entry) {
        int idx = children().indexOf(entry);
        // idx < 0 covers an entry no longer in the list; the last row cannot move down.
        if (idx < 0 || idx >= children().size() - 1) return;
        SongCheckEntry below = children().get(idx + 1);
        if (!checkedPaths.contains(below.song.getPath())) return;
        if (editingPlaylist != null) editingPlaylist.moveSongDown(entry.song);
        children().set(idx, below);
        children().set(idx + 1, entry);
    }

    // ==================== Drag handling ====================

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Only left-button drags that began on a row are handled here; anything else goes to the
        // base list.
        if (dragging && dragSource != null && event.buttonInfo().button() == 0) {
            int idx = children().indexOf(dragSource);
            if (idx < 0) return true;
            double deltaY = event.y() - dragStartY;
            // Rows wanted so far, from total displacement; with rowHeight 20, dragging 31 px gives
            // round(1.55) = 2 and -9 px gives round(-0.45) = 0. Subtracting swaps already applied
            // leaves only the difference to perform on this event.
            int desiredSwaps = (int) Math.round(deltaY / this.rowHeight);
            int swapsToDo = desiredSwaps - dragAccumulatedSwaps;
            if (swapsToDo != 0) {
                boolean goDown = swapsToDo > 0;
                for (int s = 0; s < Math.abs(swapsToDo); s++) {
                    // The index is looked up again on every step because each swap changes it.
                    int ci = children().indexOf(dragSource);
                    if (ci < 0) return true;
                    int targetIdx = goDown ? ci + 1 : ci - 1;
                    if (targetIdx < 0 || targetIdx >= children().size()) return true;
                    SongCheckEntry target = children().get(targetIdx);
                    // Repeats the moveEntry checks because those methods return nothing; stopping
                    // here keeps dragAccumulatedSwaps equal to the moves actually made, so later
                    // motion can retry.
                    if (!checkedPaths.contains(target.song.getPath())) return true;
                    if (goDown) moveEntryDown(dragSource);
                    else moveEntryUp(dragSource);
                    dragAccumulatedSwaps += goDown ? 1 : -1;
                }
            }
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ending the drag leaves rows where they were moved; only drag state is reset.
        if (dragging && event.buttonInfo().button() == 0) {
            dragging = false;
            dragSource = null;
            return true;
        }
        return super.mouseReleased(event);
    }

    // ==================== Entry ====================

    public class SongCheckEntry extends ObjectSelectionList.Entry<SongCheckEntry> {
        private final SongInfo song;
        private final boolean inPlaylist;

        public SongCheckEntry(SongInfo song, boolean inPlaylist) {
            this.song = song;
            this.inPlaylist = inPlaylist;
        }

        @Override
        public Component getNarration() {
            return Component.literal(song.getTitle());
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics,
                                int mouseX,
                                int mouseY,
                                boolean hovering,
                               float partialTick) {
            int x = this.getX();
            int y = this.getY();
            int width = this.getWidth();
            int height = this.getHeight();
            // Hover is taken both from the list and from the hovering argument, and either one
            // highlights the row.
            boolean hovered = CheckboxSongListWidget.this.getHovered() == this;
            boolean checked = checkedPaths.contains(song.getPath());

            // Background
            int bg;
            if (hovering || hovered)
                bg = 0x60FFFFFF;
            else
                bg = (mouseX % 2 == 0) ? 0x30000000 : 0x20000000;
            // The row being dragged gets its own colour, overriding hover.
            if (CheckboxSongListWidget.this.dragging && CheckboxSongListWidget.this.dragSource == this)
                bg = 0x804444FF;
            graphics.fill(x, y, x + width, y + height, bg);

            Font font = Minecraft.getInstance().font;
            int leftOffset = 4;

            // Arrow buttons for checked songs in playlist edit mode
            if (checked && CheckboxSongListWidget.this.editingPlaylist != null) {
                graphics.text(font, "▲", x + 4, y + 1, 0xFF888888, true);
                graphics.text(font, "▼", x + 4, y + 8, 0xFF888888, true);
                leftOffset = 14;
            }

            // Checkbox on the right side
            int cbSize = 12;
            // A 12 px box 4 px from the right edge, vertically centred; for a row height of 20,
            // cbY = y + 4.
            int cbX = x + width - cbSize - 4;
            int cbY = y + (height - cbSize) / 2;
            graphics.fill(cbX, cbY, cbX + cbSize, cbY + cbSize, 0xFF555555);
            if (checked) {
                graphics.fill(cbX + 2, cbY + 2, cbX + cbSize - 2, cbY + cbSize - 2, 0xFF00AA00);
            }

            // Title + Artist (right-aligned artist, left title)
            int maxTitleW = cbX - x - leftOffset - 8;
            String title = song.getTitle();
            if (font.width(title) > maxTitleW) {
                // Each pass drops three characters and appends "..", a net loss of one, until the
                // text fits in maxTitleW - 2 or is two characters or fewer; e.g. "Abcdef" becomes
                // "Abc.." and then "Ab..".
                while (font.width(title) > maxTitleW - 2 && title.length() > 2) {
                    title = title.substring(0, title.length() - 3) + "..";
                }
            }
            graphics.text(font, title, x + leftOffset, y + 2, 0xFFFFFFFF, true);

            String artist = song.getArtist();
            if (artist != null) {
                int artistRight = cbX - 8;
                int artistW = font.width(artist);
                int titleW = font.width(title);
                // The artist is drawn right-aligned against the checkbox only if it fits in the
                // gap after the title with 8 px to spare; otherwise it is left out entirely, never
                // truncated.
                if (artistW < artistRight - x - titleW - leftOffset - 8) {
                    graphics.text(font, artist, artistRight - artistW, y + 2, 0xFFAAAAAA, true);
                }
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // A right click is consumed only when a callback is set; otherwise it reaches the
            // final return false.
            if (event.buttonInfo().button() == 1 && CheckboxSongListWidget.this.onRightClick != null) {
                CheckboxSongListWidget.this.onRightClick.run(song, (int) event.x(), (int) event.y());
                return true;
            }
            if (event.buttonInfo().button() == 0) {
                double relX = event.x() - this.getX();
                double relY = event.y() - this.getY();
                boolean checked = checkedPaths.contains(song.getPath());

                // Arrow click?
                if (checked && CheckboxSongListWidget.this.editingPlaylist != null && relX < 14) {
                    // Upper half of the arrow strip moves up and lower half moves down, matching
                    // the arrows drawn at y + 1 and y + 8.
                    if (relY < this.getHeight() / 2) CheckboxSongListWidget.this.moveEntryUp(this);
                    else CheckboxSongListWidget.this.moveEntryDown(this);
                    return true;
                }

                int thisIndex = CheckboxSongListWidget.this.children().indexOf(this);
                long windowHandle = Minecraft.getInstance().getWindow().handle();
                // Shift state is polled from GLFW for either shift key at the moment of the click.
                boolean shiftHeld = GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                         || GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;

                // Checkbox click, unchecked song or no playlist being edited → toggle (shift extends the range)
                if (relX > this.getWidth() - 25 || !checked || CheckboxSongListWidget.this.editingPlaylist == null) {
                    String path = song.getPath();
                    boolean newChecked = !checked;
                    // The new state of the clicked row is applied to every row between the anchor
                    // and this row, whatever their own state; e.g. anchor 5, shift-clicking
                    // unchecked row 2 checks rows 2 through 5.
                    if (shiftHeld && CheckboxSongListWidget.this.lastClickedIndex >= 0 && thisIndex >= 0) {
                        int start = Math.min(CheckboxSongListWidget.this.lastClickedIndex, thisIndex);
                        int end = Math.max(CheckboxSongListWidget.this.lastClickedIndex, thisIndex);
                        for (int i = start; i <= end; i++) {
                            SongCheckEntry entry = CheckboxSongListWidget.this.children().get(i);
                            if (newChecked) checkedPaths.add(entry.song.getPath());
                            else checkedPaths.remove(entry.song.getPath());
                        }
                    } else {
                        if (newChecked) checkedPaths.add(path);
                        else checkedPaths.remove(path);
                    }
                    // The anchor moves on every toggle, shifted or not.
                    CheckboxSongListWidget.this.lastClickedIndex = thisIndex;
                    return true;
                }

                // Otherwise start drag
                CheckboxSongListWidget.this.dragging = true;
                CheckboxSongListWidget.this.dragSource = this;
                CheckboxSongListWidget.this.dragStartY = event.y();
                CheckboxSongListWidget.this.dragAccumulatedSwaps = 0;
                return true;
            }
            // Middle and other buttons are not handled by rows.
            return false;
        }
    }
}
