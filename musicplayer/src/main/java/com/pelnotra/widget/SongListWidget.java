/*
 * Shows songs as a scrollable list, either flat or grouped under category header rows, and filters
 * them case-insensitively by title or artist. allSongs keeps the flattened songs from the last set
 * call, and allCategories records whether that call was grouped, so clearing the filter rebuilds
 * the same layout. Rows draw the playing state, an optional mini visualizer, album art, title,
 * artist and a like heart. With an onSelect callback set, a left click only reports the song and
 * its index; without one, the click toggles the like near the right edge or starts playback
 * through MusicPlayerManager. The widget handles scrollbar presses and drags itself, with the
 * scrolling flag held between press and release.
 */
package com.pelnotra.widget;

import com.pelnotra.AlbumArtManager;
import com.pelnotra.MusicPlayerManager;
import com.pelnotra.SongInfo;
import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.player.SoundtrackStateManager;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SongListWidget extends ObjectSelectionList<SongListWidget.SongEntry> {

    private final MusicPlayerManager manager;
    /**
     * Flattened songs of the last setSongs or setSongsGrouped call; the filter searches this list
     * and uses positions in it as indices.
     */
    private List<SongInfo> allSongs = List.of();
    /**
     * Non-null only after setSongsGrouped; it picks which layout an empty filter restores. The map
     * is kept by reference, not copied.
     */
    private Map<String, List<SongInfo>> allCategories = null;
    /**
     * When set, rows hide the heart and clicks are reported instead of liking or playing.
     */
    private SongAction onSelect = null;
    private RightClickCallback onRightClick = null;
    /**
     * True from a left press on the scrollbar strip until the left button is released.
     */
    private boolean scrolling = false;

    @FunctionalInterface
    public interface SongAction {
        /**
         * index is the song's running track number in grouped rows, otherwise its position in the
         * list.
         */
        void run(SongInfo song, int index);
    }

    @FunctionalInterface
    public interface RightClickCallback {
        void run(SongInfo song, int mouseX, int mouseY);
    }

    public SongListWidget(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
        this.manager = MusicPlayerManager.getInstance();
    }

    public void setOnSelect(SongAction action) {
        this.onSelect = action;
    }

    public void setOnRightClick(RightClickCallback cb) {
        this.onRightClick = cb;
    }

    /**
     * Flat layout: each row's index is its position and trackIndex is -1. Clearing allCategories
     * makes a later empty filter restore this flat view. List.copyOf throws on null elements.
     */
    public void setSongs(List<SongInfo> songs) {
        this.allCategories = null;
        this.allSongs = List.copyOf(songs);
        this.clearEntries();
        for (int i = 0; i < songs.size(); i++) {
            this.addEntry(new SongEntry(songs.get(i), i, -1));
        }
    }

    /**
     * A header row precedes each non-empty category, and songs are numbered by one counter across
     * categories. Example: A with 2 songs, empty B, C with 1 gives rows header A, 0, 1, header C,
     * 2. allSongs is flattened from the same map in the same order, so each number equals the
     * song's position in allSongs.
     */
    public void setSongsGrouped(Map<String, List<SongInfo>> categories) {
        this.allCategories = categories;
        this.allSongs = categories.values().stream().flatMap(List::stream).toList();
        this.clearEntries();
        int globalTrackIndex = 0;
        for (Map.Entry<String, List<SongInfo>> entry : categories.entrySet()) {
            String category = entry.getKey();
            List<SongInfo> songs = entry.getValue();
            if (songs.isEmpty()) continue;
            this.addEntry(new SongEntry(null, -1, -1, category));
            for (SongInfo song : songs) {
                this.addEntry(new SongEntry(song, globalTrackIndex, globalTrackIndex));
                globalTrackIndex++;
            }
        }
    }

    /**
     * Null or empty restores the unfiltered layout. Otherwise matches are listed flat without
     * headers, each keeping its allSongs position as index, so picking a song gives the same
     * number as in the grouped view.
     */
    public void setFilter(String query) {
        if (query == null || query.isEmpty()) {
            if (allCategories != null) {
                setSongsGrouped(allCategories);
            } else {
                setSongs(allSongs);
            }
            return;
        }
        this.clearEntries();
        String lower = query.toLowerCase();
        for (int i = 0; i < allSongs.size(); i++) {
            SongInfo song = allSongs.get(i);
            String title = song.getTitle();
            String artist = song.getArtist();
            if ((title != null && title.toLowerCase().contains(lower)) ||
                (artist != null && artist.toLowerCase().contains(lower))) {
                this.addEntry(new SongEntry(song, i, -1));
            }
        }
    }

    /**
     * The count includes header rows.
     */
    public int getEntryCount() {
        return children().size();
    }

    @Override
    public int getRowWidth() {
        return this.width - 20;
    }

    @Override
    protected int scrollBarX() {
        return getX() + this.width - 6;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    /**
     * index is a row position, header rows included, not a track number; out-of-range values are
     * ignored.
     */
    public void scrollToIndex(int index) {
        if (index < 0 || index >= getItemCount()) return;
        centerScrollOn(children().get(index));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.buttonInfo().button() == 0) {
            double x = event.x();
            double y = event.y();
            int sbx = scrollBarX();
            // The strip is 6 px wide at scrollBarX and spans the widget's height. A press jumps in
            // proportion to its height: 50 px below the top of a 200 px list gives 0.25, and with
            // a maximum scroll of 400 that scrolls to 100. Math.max(1, …) keeps the range positive
            // when nothing can scroll.
            if (x >= sbx && x < sbx + 6 && y >= getY() && y < getY() + getHeight()) {
                scrolling = true;
                double scrollRange = Math.max(1, maxScrollAmount());
                double relY = (y - getY()) / getHeight();
                this.setScrollAmount(relY * scrollRange);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Dragging scrolls only after a press that started on the strip, and uses the same mapping
        // as the press.
        if (scrolling && event.buttonInfo().button() == 0) {
            double y = event.y();
            double scrollRange = Math.max(1, maxScrollAmount());
            double relY = (y - getY()) / getHeight();
            this.setScrollAmount(relY * scrollRange);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends a scrollbar drag and consumes the release; other releases go to the list.
        if (event.buttonInfo().button() == 0 && scrolling) {
            scrolling = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    public class SongEntry extends ObjectSelectionList.Entry<SongEntry> {
        private final SongInfo song;
        /**
         * index is the position in allSongs, or the track number in grouped rows; trackIndex is -1
         * outside grouped mode. Header rows use -1 for both and a null song.
         */
        private final int index;
        private final int trackIndex;
        private final String headerText;
        private final boolean isHeader;

        public SongEntry(SongInfo song, int index, int trackIndex) {
            this(song, index, trackIndex, null);
        }

        public SongEntry(SongInfo song, int index, int trackIndex, String headerText) {
            this.song = song;
            this.index = index;
            this.trackIndex = trackIndex;
            this.headerText = headerText;
            this.isHeader = (headerText != null);
        }

        @Override
        public Component getNarration() {
            if (isHeader) return Component.literal(headerText);
            return Component.literal(song.getTitle());
        }

        @Override
        public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();

            // A header row is a dark band with its category name bold, orange and centred.
            if (isHeader) {
                g.fill(x, y, x + w, y + h, 0x88000000); // semi-transparent black
                Font font = Minecraft.getInstance().font;
                g.centeredText(font,
                        Component.literal(headerText).withStyle(s -> s.withBold(true)),
                        x + w / 2, y + 2, 0xFFFFAA00);
                return;
            }

            // The row is marked as playing only when its path matches the current song and the
            // engine reports itself active.
            boolean isPlaying = false;
            if (manager.getCurrentSong() != null && manager.getCurrentSong().getPath().equals(song.getPath())) {
                isPlaying = manager.getEngine().isActive();
            }

            boolean isHover = getHovered() == this;
            int bgColor;
            if (isPlaying) {
                bgColor = 0x6000AA00;
            } else if (hovered || isHover) {
                bgColor = 0x60FFFFFF;
            } else if (mouseX % 2 == 0) {
                bgColor = 0x30000000;
            } else {
                bgColor = 0x20000000;
            }
            g.fill(x, y, x + w, y + h, bgColor);

            // Text is green while playing, red for YouTube sources, otherwise white.
            int textColor = isPlaying ? 0xFF55FF55 : (song.getSource() == SongInfo.SourceType.YOUTUBE ? 0xFFFF5555 : 0xFFFFFFFF);
            Font font = Minecraft.getInstance().font;
            int rightEdge = x + w;
            int heartAreaW = 16;

            int titleX;
            // Three 2 px bars with 1 px gaps fill a 12 px slot left of the title.
            if (isPlaying && manager.getConfig().isMiniVisualizerEnabled()) {
                int vizW = 12;
                int vizH = h - 6;
                int vizX = x + 4;
                int vizY = y + 3;
                
                float[] smoothBars = new float[3];
                boolean isCacheReady = false;
                // Outside Minecraft the engine's bars count as ready if any exceeds 0.01; for
                // Minecraft the soundtrack state manager reports readiness itself. Bars that are
                // not ready draw at full height, and ready bars are at least 2 px high. Example:
                // h=20 gives vizH 14, so a bar at 0.5 is 7 px.
                if (manager.getCurrentSource() != MusicPlayerManager.SongSource.MINECRAFT) {
                    manager.getEngine().getVisualizerBars(smoothBars, 3);
                    for (float b : smoothBars) if (b > 0.01f) { isCacheReady = true; break; }
                } else {
                    isCacheReady = SoundtrackStateManager.getInstance().getVisualizerBars(smoothBars, 3);
                }

                int barW = 2;
                int gap = 1;
                for (int i = 0; i < 3; i++) {
                    int bx = vizX + i * (barW + gap);
                    int bh = isCacheReady ? Math.max(2, (int)(smoothBars[i] * vizH)) : vizH;
                    g.fill(bx, vizY + vizH - bh, bx + barW, vizY + vizH, 0xFF55FF55);
                }
                titleX = vizX + vizW;
            } else {
                titleX = x + 4;
            }

            // Art is a square at most 14 px, centred vertically, and it pushes the title right by
            // its size plus 4 only when a texture is returned.
            int artSize = Math.min(h - 4, 14);
            Identifier artTex = null;
            String songPath = song.getPath();
            if (songPath != null) {
                artTex = AlbumArtManager.getInstance().getArtForSong(songPath, null);
            }
            if (artTex != null) {
                int imgX = titleX;
                int imgY = y + (h - artSize) / 2;
                // The UV range 0 to 1 draws the whole texture into the square.
                g.blit(artTex, imgX, imgY, imgX + artSize, imgY + artSize, 0, 1, 0, 1);
            }
            int artAreaW = artTex != null ? artSize + 4 : 0;
            
            titleX += artAreaW;

            // The heart shows only when no onSelect is set; it sits in a 16 px area near the right
            // edge, and its colour shows whether the path is liked.
            if (onSelect == null) {
                boolean liked = manager.getConfig().isLiked(song.getPath());
                int heartColor = liked ? 0xFFFF4444 : 0xFF555555;
                g.text(font, "♥", rightEdge - heartAreaW - 4, y + 2, heartColor, true);
            }

            g.text(font, song.getTitle(), titleX, y + 2, textColor, true);

            if (song.getArtist() != null) {
                // The artist is right-aligned, ending before the heart area or 8 px from the edge,
                // and is drawn only if at least 8 px stay clear after the title. Example:
                // rightEdge 300 with the heart ends at 268, so a 60 px artist starts at 208.
                int artistXEnd = (onSelect == null) ? (rightEdge - heartAreaW - 16) : (rightEdge - 8);
                int artistW = font.width(song.getArtist());
                int artistX = artistXEnd - artistW;
                int trackW = font.width(song.getTitle());
                if (artistX > titleX + trackW + 8) {
                    g.text(font, song.getArtist(), artistX, y + 2, 0xFFAAAAAA, true);
                }
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Header rows take no clicks.
            if (isHeader) return false;
            // A right click goes to the callback with screen coordinates; with no callback it
            // falls through and returns false.
            if (event.buttonInfo().button() == 1 && onRightClick != null) {
                onRightClick.run(song, (int) event.x(), (int) event.y());
                return true;
            }
            if (event.buttonInfo().button() == 0) {
                setSelected(this);
                if (onSelect != null) {
                    // In grouped rows trackIndex is passed, otherwise index.
                    onSelect.run(song, trackIndex >= 0 ? trackIndex : index);
                } else {
                    int w = getWidth();
                    double localX = event.x() - getX();
                    // A click in the rightmost 22 px, where the heart is drawn, toggles the like
                    // and does not start playback.
                    if (localX > (w - 22)) {
                        MusicPlayerConfig config = manager.getConfig();
                        String path = song.getPath();
                        if (config.isLiked(path)) {
                            config.unlikeSong(path);
                        } else {
                            config.likeSong(path);
                        }
                    } else {
                        // For the Minecraft source the song path is used as the vanilla track id;
                        // otherwise playback gets trackIndex in grouped rows, else index.
                        if (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT) {
                            manager.playVanillaTrackById(song.getPath());
                        } else {
                            manager.playSong(trackIndex >= 0 ? trackIndex : index);
                        }
                    }
                }
                // Every left click on a song row is consumed.
                return true;
            }
            return false;
        }

        public SongInfo getSong() {
            return song;
        }

        public boolean isHeader() {
            return isHeader;
        }
    }
}
