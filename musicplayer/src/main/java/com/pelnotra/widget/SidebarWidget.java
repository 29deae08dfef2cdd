/*
 * Builds a scrollable sidebar whose rows are three fixed navigation entries (library, Minecraft,
 * liked), a "Playlists" header row, then one row per playlist from PlaylistManager. Highlighting
 * follows a string key kept in selectedKey, not the list's own selection. refresh rebuilds the
 * rows and seeds that key from player state only when none is set, and syncSelection recomputes
 * it. A left click on a row stores its key and passes the row kind and playlist to the onSelect
 * callback. Each row looks up the configured ColorTheme every time it draws.
 */
package com.pelnotra.widget;

import com.pelnotra.MusicPlayerManager;
import com.pelnotra.Playlist;
import com.pelnotra.PlaylistManager;
import com.pelnotra.theme.ColorTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Left sidebar: Library, Minecraft, Liked Songs entries followed by the
 * user's playlists. Highlights the active section and fires onSelect when
 * an entry is clicked.
 */
public class SidebarWidget extends ObjectSelectionList<SidebarWidget.SidebarEntry> {

    /**
     * HEADER rows only draw themselves: they ignore clicks and never get the highlight.
     */
    public enum Kind { LIBRARY, MINECRAFT, LIKED, HEADER, PLAYLIST }

    @FunctionalInterface
    public interface SidebarAction {
        /**
         * playlist is null for every kind except PLAYLIST, because only playlist rows are built
         * with one.
         */
        void run(Kind kind, Playlist playlist);
    }

    private final MusicPlayerManager manager;
    private SidebarAction onSelect;
    /**
     * Keys are "library", "minecraft", "liked", "header" or "pl:" plus a playlist name, and a row
     * is highlighted when its key equals this value. Two playlists with the same name share one
     * key, so both highlight together.
     */
    private String selectedKey; // tracks which entry is highlighted

    public SidebarWidget(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
        this.manager = MusicPlayerManager.getInstance();
        // Rows are built at once, so the highlight starts from the current playback state.
        refresh();
    }

    public void setOnSelect(SidebarAction action) {
        this.onSelect = action;
    }

    /**
     * Clears and re-adds every row, so call it after playlists change; a selectedKey that is
     * already set is kept, so a clicked choice survives the rebuild.
     */
    public void refresh() {
        clearEntries();
        addEntry(new SidebarEntry(Kind.LIBRARY,  "library",   "\u266B Music Library"));
        addEntry(new SidebarEntry(Kind.MINECRAFT,"minecraft", "\u25B7 Minecraft"));
        addEntry(new SidebarEntry(Kind.LIKED,    "liked",     "\u2665 Liked Songs"));
        addEntry(new SidebarEntry(Kind.HEADER,   "header",    "Playlists"));
        for (Playlist pl : PlaylistManager.getInstance().getPlaylists()) {
            addEntry(new SidebarEntry(Kind.PLAYLIST, "pl:" + pl.getName(), "\u2630 " + pl.getName(), pl));
        }
        if (selectedKey == null) selectedKey = computeActiveKey();
    }

    /**
     * Minecraft as the source wins; a custom playlist named "Liked Songs" maps to "liked" and any
     * other to "pl:<name>"; all remaining cases, including custom mode with a null playlist, fall
     * back to "library".
     */
    private String computeActiveKey() {
        if (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT) return "minecraft";
        if (manager.isUsingCustomPlaylist()) {
            Playlist cp = manager.getCurrentCustomPlaylist();
            if (cp != null) return "Liked Songs".equals(cp.getName()) ? "liked" : "pl:" + cp.getName();
        }
        return "library";
    }

    /**
     * Replaces any key set by a click with the one derived from playback.
     */
    public void syncSelection() {
        this.selectedKey = computeActiveKey();
    }

    public void setSelectedByKey(String key) { this.selectedKey = key; }

    /**
     * Empty so the list never takes keyboard focus.
     */
    @Override public void setFocused(boolean focused) {}
    @Override public int getRowWidth() { return this.width - 14; }
    @Override protected int scrollBarX() { return getX() + this.width - 6; }

    public class SidebarEntry extends ObjectSelectionList.Entry<SidebarEntry> {
        private final Kind kind;
        private final String key;
        private final String label;
        private final Playlist playlist;

        public SidebarEntry(Kind kind, String key, String label) {
            this(kind, key, label, null);
        }

        public SidebarEntry(Kind kind, String key, String label, Playlist playlist) {
            this.kind = kind;
            this.key = key;
            this.label = label;
            this.playlist = playlist;
        }

        @Override public Component getNarration() { return Component.literal(label); }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            Font font = Minecraft.getInstance().font;
            // The theme is looked up on each draw, so a theme change shows on the next frame
            // without a refresh.
            ColorTheme th = ColorTheme.get(manager.getConfig().getThemeId());

            if (kind == Kind.HEADER) {
                g.text(font, label, x + 4, y + 2, th.dimText(), true);
                g.fill(x + 4, y + h - 2, x + w - 8, y + h - 1, th.titleBarBorder());
                return;
            }

            boolean active = key.equals(selectedKey);
            boolean hover = getHovered() == this;
            // A value of 0 means no background fill; the active state beats hover, and active rows
            // also get a 2 px accent bar on the left.
            int bg = active ? th.listSelected() : (hover ? th.listHover() : 0);
            if (bg != 0) g.fill(x, y, x + w, y + h, bg);
            if (active) g.fill(x, y, x + 2, y + h, th.accent());

            int textColor = active ? th.accent() : th.text();
            int labelX = x + 6;
            // Playlist rows draw a 14 px cover at x+3 and shift the label to x+22.
            if (kind == Kind.PLAYLIST && playlist != null) {
                int cx = x + 3, cy = y + 2, size = 14;
                PlaylistCoverWidget.renderCover(g, playlist, cx, cy, size);
                labelX = x + 22;
            }
            String meta = null;
            // The right-aligned count is the playlist's song count, or the number of liked paths
            // for the Liked row.
            if (kind == Kind.PLAYLIST && playlist != null) meta = playlist.getSongs().size() + "";
            else if (kind == Kind.LIKED) meta = manager.getConfig().getLikedSongPaths().size() + "";

            String displayLabel = label;
            // Label budget is the row width minus the label's left offset and a 10 px margin,
            // minus the count's width plus 6. Example: w=100 with labelX at x+6 gives 84, and a
            // count 12 px wide leaves 66, so a longer label is cut to 62 px plus "...". At 20 px
            // or less nothing is cut.
            int maxLabelW = w - (labelX - x) - 10;
            if (meta != null) maxLabelW -= font.width(meta) + 6;
            if (font.width(displayLabel) > maxLabelW && maxLabelW > 20) {
                displayLabel = font.plainSubstrByWidth(displayLabel, maxLabelW - 4) + "...";
            }
            g.text(font, displayLabel, labelX, y + 3, textColor, true);
            if (meta != null) {
                int mw = font.width(meta);
                g.text(font, meta, x + w - 6 - mw, y + 3, th.dimText(), true);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Returning false leaves the header row unselected.
            if (kind == Kind.HEADER) return false;
            // Only the left button selects; both the list selection and selectedKey move before
            // the callback runs, so the callback sees the new highlight.
            if (event.buttonInfo().button() == 0) {
                setSelected(this);
                selectedKey = key;
                if (onSelect != null) onSelect.run(kind, playlist);
                return true;
            }
            return false;
        }

        public Kind kind() { return kind; }
        public String key() { return key; }
    }
}
