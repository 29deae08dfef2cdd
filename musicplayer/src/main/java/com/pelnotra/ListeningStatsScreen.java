/*
 * Draws a ranking of listening time per song under a total line, rereading the manager's map and
 * re-sorting it on every frame so new listening shows at once. init fills the title map from the
 * library. The wheel moves a start index that the draw loop begins from.
 */
package com.pelnotra;

import com.pelnotra.theme.ColorTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Total listening time and the time per song, most listened first, from the counts that
 * MusicPlayerManager keeps.
 */
public class ListeningStatsScreen extends PanelScreen {

    private static final int ROW_H = 12;

    /**
     * Song titles by path. Paths not in the library (e.g. Minecraft track ids) show their last
     * path segment.
     */
    private final Map<String, String> titles = new HashMap<>();
    /**
     * Index of the first ranked row drawn, not a pixel offset.
     */
    private int scroll = 0;

    public ListeningStatsScreen(Screen parent) {
        super("Listening Stats", parent);
    }

    @Override
    protected void init() {
        super.init();
        for (SongInfo s : manager.getCachedEditAllSongs()) titles.put(s.getPath(), s.getTitle());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ColorTheme th = theme();
        boolean shadow = th.textHasShadow();
        graphics.text(font, "Total listening time: " + MusicPlayerManager.formatTime(manager.getTotalListeningMs()),
                left + 8, 30, th.accent(), shadow);

        List<Map.Entry<String, Long>> rows = new ArrayList<>(manager.getListeningTimes().entrySet());
        // List.sort is stable, so songs with equal times keep the map's iteration order.
        rows.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        if (rows.isEmpty()) {
            graphics.centeredText(font, "Nothing listened to yet", width / 2, 54, th.dimText());
        }
        // Rows that would pass the panel's bottom are not drawn; the wheel scrolls them in.
        int y = 46;
        // E.g. height 240: rows need y + 12 <= 204, so y runs 46, 58, … 190, which is 13 rows.
        for (int i = scroll; i < rows.size() && y + ROW_H <= height - 36; i++, y += ROW_H) {
            String path = rows.get(i).getKey();
            String time = MusicPlayerManager.formatTime(rows.get(i).getValue());
            // The rank comes from i in the full sorted list, so it stays the true rank while
            // scrolled.
            String name = (i + 1) + ". " + titles.getOrDefault(path, new File(path).getName());
            int maxW = panelW - 24 - font.width(time);
            // The name is cut so it ends before the right-aligned time.
            if (font.width(name) > maxW) name = font.plainSubstrByWidth(name, maxW - 4) + "...";
            graphics.text(font, name, left + 8, y, th.text(), shadow);
            graphics.text(font, time, left + panelW - 8 - font.width(time), y, th.dimText(), shadow);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up (positive scrollY) lowers the index, clamped to [0, size - 1]; an empty map
        // gives min(-1, …), which max turns back into 0.
        scroll = Math.max(0, Math.min(manager.getListeningTimes().size() - 1, scroll - (int) Math.signum(scrollY)));
        return true;
    }
}
