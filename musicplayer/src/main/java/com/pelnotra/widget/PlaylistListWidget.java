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
 * The saved playlists, one row each: cover, name, song count, and play / edit / export / delete
 * controls at the right. Row actions run after the list has finished dispatching the click, so an
 * action may rebuild the rows (delete calls refreshEntries again).
 */
public class PlaylistListWidget extends ObjectSelectionList<PlaylistListWidget.Entry> {

    @FunctionalInterface
    public interface PlaylistAction {
        void run(Playlist playlist);
    }

    /**
     * Control labels, left to right. CONTROL_W is the width of each one's click zone.
     */
    private static final String[] CONTROLS = { "▶", "✎", "⇩", "×" };
    private static final int CONTROL_W = 16;

    private PlaylistAction play, edit, delete, export;
    private Runnable pendingAction;

    public PlaylistListWidget(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    /**
     * Rebuilds the rows from PlaylistManager, in its order.
     */
    public void refreshEntries(PlaylistAction play, PlaylistAction edit, PlaylistAction delete, PlaylistAction export) {
        this.play = play;
        this.edit = edit;
        this.delete = delete;
        this.export = export;
        clearEntries();
        for (Playlist pl : PlaylistManager.getInstance().getPlaylists()) addEntry(new Entry(pl));
    }

    @Override public int getRowWidth() { return this.width - 20; }
    @Override protected int scrollBarX() { return getX() + this.width - 6; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean handled = super.mouseClicked(event, doubleClick);
        // The row only records its action; it runs here, once the click is no longer being
        // dispatched through the rows.
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) action.run();
        return handled;
    }

    public class Entry extends ObjectSelectionList.Entry<Entry> {
        private final Playlist playlist;

        Entry(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override public Component getNarration() { return Component.literal(playlist.getName()); }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            Font font = Minecraft.getInstance().font;
            ColorTheme th = ColorTheme.get(MusicPlayerManager.getInstance().getConfig().getThemeId());
            g.fill(x, y, x + w, y + h - 2, hovered ? th.listHover() : th.listBg());

            int size = h - 6;
            PlaylistCoverWidget.renderCover(g, playlist, x + 2, y + 2, size);
            int textX = x + size + 6;
            int controlsX = x + w - CONTROLS.length * CONTROL_W;
            String name = playlist.getName();
            int maxW = controlsX - textX - 4;
            if (font.width(name) > maxW) name = font.plainSubstrByWidth(name, maxW - 4) + "...";
            g.text(font, name, textX, y + 2, th.text(), th.textHasShadow());
            int n = playlist.getSongs().size();
            g.text(font, n + (n == 1 ? " song" : " songs"), textX, y + 12, th.dimText(), th.textHasShadow());
            for (int i = 0; i < CONTROLS.length; i++) {
                int cx = controlsX + i * CONTROL_W;
                boolean over = hovered && mouseX >= cx && mouseX < cx + CONTROL_W;
                g.text(font, CONTROLS[i], cx + (CONTROL_W - font.width(CONTROLS[i])) / 2, y + (h - 10) / 2,
                        over ? th.accent() : th.dimText(), th.textHasShadow());
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (event.buttonInfo().button() != 0) return false;
            double rel = event.x() - (getX() + getWidth() - CONTROLS.length * CONTROL_W);
            // Clicks left of the controls only select the row.
            if (rel < 0) return true;
            PlaylistAction action = switch ((int) (rel / CONTROL_W)) {
                case 0 -> play;
                case 1 -> edit;
                case 2 -> export;
                default -> delete;
            };
            pendingAction = () -> action.run(playlist);
            return true;
        }
    }
}
