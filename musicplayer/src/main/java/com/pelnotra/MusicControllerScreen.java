/*
 * Shows the controller's tracks as a searchable, scrollable list above a five-button player bar,
 * all acting on MusicController's static state. Each change to the search text rebuilds
 * filteredIds, a subset of identifiers in their original order; a row is mapped back to the
 * controller's index with indexOf on the full list. Rendering, clicking and scrolling share one
 * geometry (list width, left edge, visibleRows), so the hovered row, the clicked row and the
 * scroll limit agree. The play button's label is refreshed every tick because a track can end
 * while the screen is open.
 */
package com.pelnotra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class MusicControllerScreen extends Screen {

    private static final int SEARCH_Y = 30;
    private static final int SEARCH_H = 20;
    /**
     * The list starts 6 pixels below the search field.
     */
    private static final int LIST_TOP = SEARCH_Y + SEARCH_H + 6; // 56
    private static final int BOTTOM_H = 52; // player button row + padding
    private static final int ROW_H = 18;

    private EditBox searchBox;
    private Button playPauseBtn;

    /**
     * Row i of the list shows filteredIds.get(scrollOffset + i).
     */
    private List<Identifier> filteredIds = new ArrayList<>();
    /**
     * Index into filteredIds of the top visible row; reset to 0 whenever the filter changes.
     */
    private int scrollOffset = 0;
    /**
     * Index into filteredIds under the mouse, or -1; recomputed on every render.
     */
    private int hoveredRow = -1;

    public MusicControllerScreen() {
        super(Component.literal("Music Controller"));
    }

    @Override
    protected void init() {
        MusicController.ensureTracksLoaded();

        filteredIds = new ArrayList<>(MusicController.getTrackIds());
        scrollOffset = 0;

        searchBox = new EditBox(this.font, this.width / 2 - 150, SEARCH_Y, 300, SEARCH_H,
                Component.literal("Search"));
        searchBox.setMaxLength(64);
        searchBox.setHint(Component.literal("Search tracks..."));
        // Every edit refilters; the query is lowercased and trimmed before matching.
        searchBox.setResponder(query -> applyFilter(query.toLowerCase().trim()));
        this.addRenderableWidget(searchBox);

        // Player controls
        int btnY = this.height - BOTTOM_H + 12;
        int cx = this.width / 2;
        int bw = 52;
        int gap = 4;
        // 5 × 52 + 4 × 4 = 276, so startX = cx − 138 centres the row, and button k sits at startX
        // + k × 56.
        int total = 5 * bw + 4 * gap;
        int startX = cx - total / 2;

        this.addRenderableWidget(Button.builder(Component.literal("⏮ Prev"),
                b -> MusicController.previous())
                .bounds(startX, btnY, bw, 20).build());

        // The label set here is only the initial one; tick keeps it current.
        playPauseBtn = Button.builder(Component.literal(playPauseLabel()),
                b -> onPlayPause())
                .bounds(startX + (bw + gap), btnY, bw, 20).build();
        this.addRenderableWidget(playPauseBtn);

        // This button toggles, so it also resumes a paused track.
        this.addRenderableWidget(Button.builder(Component.literal("⏸ Pause"),
                b -> MusicController.togglePause())
                .bounds(startX + 2 * (bw + gap), btnY, bw, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("⏭ Next"),
                b -> MusicController.next())
                .bounds(startX + 3 * (bw + gap), btnY, bw, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("⏹ Stop"),
                b -> MusicController.stop())
                .bounds(startX + 4 * (bw + gap), btnY, bw, 20).build());
    }

    /**
     * "Playing" shows only during unpaused manual playback.
     */
    private String playPauseLabel() {
        if (MusicController.isPaused() || !MusicController.isManuallyPlaying) return "▶ Play";
        return "♫ Playing";
    }

    /**
     * Resuming replays the paused track from its start; with nothing playing, it starts index 0
     * directly.
     */
    private void onPlayPause() {
        if (MusicController.isPaused()) {
            MusicController.togglePause(); 
        } else if (!MusicController.isManuallyPlaying) {
            MusicController.playIndex(0);
        }
        // If playing, do nothing here; Pause button handles that
    }

    @Override
    public void tick() {
        super.tick();
        if (playPauseBtn != null) {
            playPauseBtn.setMessage(Component.literal(playPauseLabel()));
        }
    }

    /**
     * An empty query keeps every track. Matching is a substring test on the lowercased display
     * name, so "wet hands" matches but "wet_hands" does not. Scroll resets so the offset cannot
     * point past a shorter list.
     */
    private void applyFilter(String query) {
        filteredIds = new ArrayList<>();
        for (Identifier id : MusicController.getTrackIds()) {
            String name = MusicController.formatTrackName(id).toLowerCase();
            if (query.isEmpty() || name.contains(query)) {
                filteredIds.add(id);
            }
        }
        scrollOffset = 0;
    }

    /**
     * With height 240: (240 − 52 − 56) / 18 = 7 rows; at least 1 on very short windows.
     */
    private int visibleRows() {
        int listH = this.height - BOTTOM_H - LIST_TOP;
        return Math.max(1, listH / ROW_H);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The backdrop is filled before super draws the widgets, so the widgets stay on top.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);

        super.extractRenderState(graphics, mouseX, mouseY, delta);

        graphics.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);

        // Divider under search
        graphics.fill(0, LIST_TOP - 2, this.width, LIST_TOP - 1, 0xFF444444);

        // Divider above bottom bar
        int bottomY = this.height - BOTTOM_H;
        graphics.fill(0, bottomY, this.width, bottomY + 1, 0xFF444444);

        // Track list
        int listW = Math.min(this.width - 20, 400);
        int listX = this.width / 2 - listW / 2;
        int visible = visibleRows();

        hoveredRow = -1;
        if (mouseX >= listX && mouseX < listX + listW
                && mouseY >= LIST_TOP && mouseY < LIST_TOP + visible * ROW_H) {
            // The mouse 40 pixels below LIST_TOP with scrollOffset 3 gives 40 / 18 + 3 = 5; a row
            // past the list end becomes -1.
            hoveredRow = (mouseY - LIST_TOP) / ROW_H + scrollOffset;
            if (hoveredRow >= filteredIds.size()) hoveredRow = -1;
        }

        for (int i = 0; i < visible; i++) {
            int idx = scrollOffset + i;
            if (idx >= filteredIds.size()) break;

            Identifier id = filteredIds.get(idx);
            // Converts a filtered entry back to the index that isCurrentTrack and playIndex
            // expect.
            int globalIdx = MusicController.getTrackIds().indexOf(id);
            boolean active = MusicController.isCurrentTrack(globalIdx);
            boolean paused = active && MusicController.isPaused();
            boolean hovered = (idx == hoveredRow);

            int rowY = LIST_TOP + i * ROW_H;

            // The active highlight takes precedence over hover.
            if (active) {
                graphics.fill(listX, rowY, listX + listW, rowY + ROW_H, 0x4000AA00);
            } else if (hovered) {
                graphics.fill(listX, rowY, listX + listW, rowY + ROW_H, 0x40FFFFFF);
            }

            String icon = paused ? "⏸ " : active ? "▶ " : "  ";
            // Paused rows are grey, active green, hovered white, others light grey.
            int col = paused ? 0xFFAAAAAA : active ? 0xFF55FF55 : hovered ? 0xFFFFFFFF : 0xFFCCCCCC;
            // (ROW_H − lineHeight) / 2 centres the text vertically in the row.
            graphics.text(this.font, icon + MusicController.formatTrackName(id), listX + 4, rowY + (ROW_H - this.font.lineHeight) / 2, col, false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get first claim, so clicks on the search box or buttons are not read as row
        // clicks.
        if (super.mouseClicked(event, doubleClick)) return true;

        double mx = event.x();
        double my = event.y();

        int listW = Math.min(this.width - 20, 400);
        int listX = this.width / 2 - listW / 2;
        int visible = visibleRows();

        if (mx >= listX && mx < listX + listW
                && my >= LIST_TOP && my < LIST_TOP + visible * ROW_H) {
            int row = (int) ((my - LIST_TOP) / ROW_H) + scrollOffset;
            if (row >= 0 && row < filteredIds.size()) {
                Identifier id = filteredIds.get(row);
                int globalIdx = MusicController.getTrackIds().indexOf(id);
                // Clicking the playing track stops it; clicking any other row, or the paused
                // current one, plays it from the start.
                if (MusicController.isCurrentTrack(globalIdx) && !MusicController.isPaused()) {
                    MusicController.stop();
                } else {
                    MusicController.playIndex(globalIdx);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (super.mouseScrolled(mouseX, mouseY, horizontal, vertical)) return true;
        // The cap keeps the last page full: 64 tracks with 7 rows give at most 57. A positive
        // vertical (wheel up) lowers the offset. The scroll is consumed even outside the list.
        int max = Math.max(0, filteredIds.size() - visibleRows());
        scrollOffset = (int) Math.max(0, Math.min(max, scrollOffset - vertical));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // Leaves a "Paused" or "Now Playing" line on the HUD only while a manual track is
        // selected.
        Identifier current = MusicController.getCurrentTrackId();
        if (current != null && MusicController.isManuallyPlaying) {
            String prefix = MusicController.isPaused() ? "⏸  Paused: " : "▶  Now Playing: ";
            this.minecraft.gui.setNowPlaying(
                    Component.literal(prefix + MusicController.formatTrackName(current)));
        }
        this.minecraft.gui.setScreen(null);
    }
}
