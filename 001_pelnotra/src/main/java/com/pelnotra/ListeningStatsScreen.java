package com.pelnotra;

import com.pelnotra.theme.ColorTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Total listening time and the time per song, most listened first, from the counts that
 * MusicPlayerManager keeps. Done or Escape returns to the screen that opened it.
 */
public class ListeningStatsScreen extends Screen {

    private static final int ROW_H = 12;

    private final Screen parent;
    private final MusicPlayerManager manager;
    /**
     * Song titles by path. Paths not in the library (e.g. Minecraft track ids) show their last
     * path segment.
     */
    private final Map<String, String> titles = new HashMap<>();
    private int scroll = 0;

    public ListeningStatsScreen(Screen parent) {
        super(Component.literal("Listening Stats"));
        this.parent = parent;
        this.manager = MusicPlayerManager.getInstance();
    }

    @Override
    protected void init() {
        for (SongInfo s : manager.getCachedEditAllSongs()) titles.put(s.getPath(), s.getTitle());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 30, height - 28, 60, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ColorTheme th = ColorTheme.get(manager.getConfig().getThemeId());
        boolean shadow = th.textHasShadow();
        int panelW = Math.min(340, width - 40);
        int left = (width - panelW) / 2;
        graphics.fill(0, 0, width, height, 0xC0000000);
        graphics.fill(left, 8, left + panelW, height - 34, th.panelBg());
        graphics.centeredText(font, title, width / 2, 14, th.titleText());
        graphics.text(font, "Total listening time: " + MusicPlayerManager.formatTime(manager.getTotalListeningMs()),
                left + 8, 30, th.accent(), shadow);

        List<Map.Entry<String, Long>> rows = new ArrayList<>(manager.getListeningTimes().entrySet());
        rows.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        if (rows.isEmpty()) {
            graphics.centeredText(font, "Nothing listened to yet", width / 2, 54, th.dimText());
        }
        // Rows that would pass the panel's bottom are not drawn; the wheel scrolls them in.
        int y = 46;
        for (int i = scroll; i < rows.size() && y + ROW_H <= height - 36; i++, y += ROW_H) {
            String path = rows.get(i).getKey();
            String time = MusicPlayerManager.formatTime(rows.get(i).getValue());
            String name = (i + 1) + ". " + titles.getOrDefault(path, new File(path).getName());
            int maxW = panelW - 24 - font.width(time);
            if (font.width(name) > maxW) name = font.plainSubstrByWidth(name, maxW - 4) + "...";
            graphics.text(font, name, left + 8, y, th.text(), shadow);
            graphics.text(font, time, left + panelW - 8 - font.width(time), y, th.dimText(), shadow);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scroll = Math.max(0, Math.min(manager.getListeningTimes().size() - 1, scroll - (int) Math.signum(scrollY)));
        return true;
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
