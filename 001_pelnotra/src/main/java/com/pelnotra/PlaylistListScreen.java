package com.pelnotra;

import com.pelnotra.hud.NotificationManager;
import com.pelnotra.theme.ColorTheme;
import com.pelnotra.widget.CheckboxSongListWidget;
import com.pelnotra.widget.PlaylistCoverWidget;
import com.pelnotra.widget.PlaylistListWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * The legacy UI's playlists, as in the new UI's Playlists panel: play, edit, export and delete
 * per row, plus New and Import. Edit opens this screen again in edit mode (rename and pick songs
 * from the library), which returns here.
 */
public class PlaylistListScreen extends Screen {

    private final Screen parent;
    private final MusicPlayerManager manager;
    /**
     * Non-null in edit mode: the playlist being edited.
     */
    private final Playlist editing;
    private PlaylistListWidget playlistList;
    private CheckboxSongListWidget songList;
    private EditBox nameBox;
    private int panelLeft, panelWidth;

    public PlaylistListScreen(Screen parent) {
        this(parent, null);
    }

    private PlaylistListScreen(Screen parent, Playlist editing) {
        super(Component.literal(editing == null ? "☰ Playlists" : "✎ Edit Playlist"));
        this.parent = parent;
        this.editing = editing;
        this.manager = MusicPlayerManager.getInstance();
    }

    @Override
    protected void init() {
        panelWidth = Math.min(340, width - 40);
        panelLeft = (width - panelWidth) / 2;
        int listY = 30;
        int listH = height - listY - 58;
        int rowY = height - 52;
        nameBox = new EditBox(font, panelLeft, rowY, editing == null ? 130 : panelWidth - 64, 16, Component.literal("Name"));
        nameBox.setMaxLength(editing == null ? 32 : 64);
        addRenderableWidget(nameBox);
        if (editing == null) {
            nameBox.setHint(Component.literal("Playlist name..."));
            playlistList = new PlaylistListWidget(minecraft, panelWidth, listH, listY, 24);
            playlistList.setX(panelLeft);
            playlistList.setY(listY);
            refreshEntries();
            addRenderableWidget(playlistList);
            addRenderableWidget(Button.builder(Component.literal("New +"), b -> createPlaylist())
                    .bounds(panelLeft + 134, rowY - 2, 60, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Import"), b -> importPlaylist())
                    .bounds(panelLeft + 198, rowY - 2, 60, 20).build());
        } else {
            nameBox.setValue(editing.getName());
            songList = new CheckboxSongListWidget(minecraft, panelWidth, listH, listY, 16, new HashSet<>());
            songList.setX(panelLeft);
            songList.setY(listY);
            songList.setPlaylistSongs(editing, manager.getCachedEditAllSongs());
            addRenderableWidget(songList);
            addRenderableWidget(Button.builder(Component.literal("Save"), b -> saveEdit())
                    .bounds(panelLeft + panelWidth - 60, rowY - 2, 60, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 30, height - 28, 60, 20).build());
    }

    /**
     * The row actions of the Playlists panel. Play loads the playlist and closes, like the panel.
     */
    private void refreshEntries() {
        playlistList.refreshEntries(
                p -> { manager.loadCustomPlaylist(p); onClose(); },
                p -> minecraft.gui.setScreen(new PlaylistListScreen(this, p)),
                p -> { PlaylistManager.getInstance().deletePlaylist(p); refreshEntries(); },
                this::exportPlaylist);
    }

    private void createPlaylist() {
        // Names are trimmed, and a blank name creates nothing.
        String name = nameBox.getValue().trim();
        if (!name.isEmpty()) {
            PlaylistManager.getInstance().savePlaylist(new Playlist(name));
            nameBox.setValue("");
            refreshEntries();
        }
    }

    private void exportPlaylist(Playlist p) {
        if (minecraft.getWindow().isFullscreen()) return;
        String initial = p.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + ".json";
        String result = TinyFileDialogs.tinyfd_saveFileDialog("Export Playlist", initial, (PointerBuffer) null, null);
        if (result != null) {
            try { PlaylistManager.exportToJson(p, new File(result).toPath());
                NotificationManager.showSystem("Exported: " + p.getName()); }
            catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Only .json and .m3u files are read, and a failed or empty import is not saved.
     */
    private void importPlaylist() {
        if (minecraft.getWindow().isFullscreen()) return;
        String initialPath = manager.getConfig().getMusicFolderPath();
        if (initialPath.isEmpty()) initialPath = System.getProperty("user.home");
        String result = TinyFileDialogs.tinyfd_openFileDialog("Import Playlist", initialPath, (PointerBuffer) null, null, false);
        if (result == null) return;
        File file = new File(result);
        String lower = file.getName().toLowerCase();
        Playlist imported = null;
        if (lower.endsWith(".json")) {
            try { imported = PlaylistManager.importFromJson(file.toPath()); }
            catch (Exception ex) { ex.printStackTrace(); }
        } else if (lower.endsWith(".m3u")) {
            imported = M3UHelper.importFromM3U(file);
        }
        if (imported != null && !imported.getSongs().isEmpty()) {
            PlaylistManager.getInstance().savePlaylist(imported);
            refreshEntries();
            NotificationManager.showSystem("Imported: " + imported.getName() + " (" + imported.getSongs().size() + " songs)");
        }
    }

    /**
     * Saves as the edit panel does: rename, drop unchecked songs, add checked library songs,
     * order by the rows, then load the playlist.
     */
    private void saveEdit() {
        String newName = nameBox.getValue().trim();
        if (!newName.isEmpty()) PlaylistManager.getInstance().renamePlaylist(editing, newName);
        Set<String> checked = songList.getCheckedPaths();
        editing.getSongs().removeIf(s -> !checked.contains(s.getPath()));
        for (SongInfo song : manager.getCachedEditAllSongs()) {
            if (checked.contains(song.getPath())
                    && editing.getSongs().stream().noneMatch(s -> s.getPath().equals(song.getPath()))) {
                editing.addSong(song);
            }
        }
        List<SongInfo> reordered = new ArrayList<>();
        for (String path : songList.getOrderedPaths()) {
            for (SongInfo s : editing.getSongs()) {
                if (s.getPath().equals(path)) { reordered.add(s); break; }
            }
        }
        editing.getSongs().clear();
        editing.getSongs().addAll(reordered);
        PlaylistManager.getInstance().savePlaylist(editing);
        PlaylistCoverWidget.invalidateCover(editing);
        manager.loadCustomPlaylist(editing);
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ColorTheme th = ColorTheme.get(manager.getConfig().getThemeId());
        graphics.fill(0, 0, width, height, 0xC0000000);
        graphics.fill(panelLeft - 4, 8, panelLeft + panelWidth + 4, height - 32, th.panelBg());
        graphics.centeredText(font, title, width / 2, 14, th.titleText());
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return manager.getConfig().isPauseOnOpen() && minecraft != null && minecraft.level != null;
    }

    @Override
    public void onClose() {
        // Shown again, the parent rebuilds its widgets, so a loaded or edited playlist shows at once.
        minecraft.gui.setScreen(parent);
    }
}
