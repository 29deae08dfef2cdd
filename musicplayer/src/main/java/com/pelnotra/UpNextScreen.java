package com.pelnotra;

import com.pelnotra.theme.ColorTheme;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The legacy UI's queue, drawn like the new UI's Up Next panel: up to 20 upcoming songs. Clicking
 * a row plays that song and returns to the parent, as the panel closes itself.
 */
public class UpNextScreen extends PanelScreen {

    private static final int ITEM_H = 28;
    private static final int GAP = 2;
    private static final int TOP = 30;

    public UpNextScreen(Screen parent) {
        super("⋮ Up Next", parent);
    }

    /**
     * Index of the queue row under the point, or -1. Only rows that fit above the Done button
     * count, the same ones that are drawn.
     */
    private int rowAt(double mx, double my, int count) {
        for (int i = 0; i < count; i++) {
            int sy = TOP + i * (ITEM_H + GAP);
            if (sy + ITEM_H > height - 34) break;
            if (mx >= left && mx <= left + panelW && my >= sy && my <= sy + ITEM_H) return i;
        }
        return -1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ColorTheme th = theme();
        boolean shadow = th.textHasShadow();
        List<SongInfo> queue = manager.getUpNextQueue(20);
        if (queue.isEmpty()) {
            graphics.centeredText(font, "End of playlist", width / 2, TOP + 20, th.dimText());
        }
        int hovered = rowAt(mouseX, mouseY, queue.size());
        for (int i = 0; i < queue.size(); i++) {
            int sy = TOP + i * (ITEM_H + GAP);
            if (sy + ITEM_H > height - 34) break;
            SongInfo song = queue.get(i);
            graphics.fill(left, sy, left + panelW, sy + ITEM_H, i == hovered ? th.listHover() : th.listBg());
            String posStr = "+" + (i + 1);
            graphics.text(font, posStr, left + 4, sy + 6, th.dimText(), shadow);
            int posW = font.width(posStr);
            String songTitle = song.getTitle();
            int maxTW = panelW - posW - 16;
            if (font.width(songTitle) > maxTW) songTitle = font.plainSubstrByWidth(songTitle, maxTW - 4) + "...";
            graphics.text(font, songTitle, left + posW + 12, sy + 3, th.text(), shadow);
            if (song.getArtist() != null) {
                graphics.text(font, song.getArtist(), left + posW + 12, sy + 15, th.dimText(), shadow);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            List<SongInfo> queue = manager.getUpNextQueue(20);
            int i = rowAt(event.x(), event.y(), queue.size());
            if (i >= 0) {
                // Plays the first index in the current playlist with the same path, as the panel
                // does. A row with no match is still consumed.
                List<SongInfo> playlist = manager.getPlaylist();
                for (int j = 0; j < playlist.size(); j++) {
                    if (playlist.get(j).getPath().equals(queue.get(i).getPath())) {
                        manager.playSong(j);
                        onClose();
                        break;
                    }
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }
}
