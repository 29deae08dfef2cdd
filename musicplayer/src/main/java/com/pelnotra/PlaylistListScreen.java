/*
 * Shows either the playlist list or, when constructed with a playlist, an editor for that one
 * playlist; init builds the widgets for whichever mode the editing field selects. In list mode
 * each row's play, edit, delete and export action is routed through the PlaylistManager singleton,
 * and the list is rebuilt after every change. In edit mode the name box and the checkbox song list
 * feed saveEdit, which changes the same Playlist instance in place, saves it and loads it into the
 * player.
 */
package com.pelnotra;

import com.pelnotra.hud.NotificationManager;
import com.pelnotra.widget.CheckboxSongListWidget;
import com.pelnotra.widget.PlaylistCoverWidget;
import com.pelnotra.widget.PlaylistListWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
public class PlaylistListScreen extends PanelScreen {

    /**
     * Non-null in edit mode: the playlist being edited.
     */
    private final Playlist editing;
    /**
     * Only set in list mode; stays null while editing.
     */
    private PlaylistListWidget playlistList;
    /**
     * Only set in edit mode; stays null in list mode.
     */
    private CheckboxSongListWidget songList;
    private EditBox nameBox;

    /**
     * Opens list mode; edit mode is only reached through the Edit row action below.
     */
    public PlaylistListScreen(Screen parent) {
        this(parent, null);
    }

    private PlaylistListScreen(Screen parent, Playlist editing) {
        super(editing == null ? "☰ Playlists" : "✎ Edit Playlist", parent);
        this.editing = editing;
    }

    @Override
    protected void init() {
        super.init();
        int listY = 30;
        // The list stops 58 px above the bottom to leave room for the name row at height - 52; for
        // a height of 240 the list is 152 tall and the row starts at 188.
        int listH = height - listY - 58;
        int rowY = height - 52;
        // In list mode the box is 130 wide so the New button at left + 134 and Import at left +
        // 198 fit beside it; in edit mode it leaves 64 px on the right for the 60 px Save button.
        nameBox = new EditBox(font, left, rowY, editing == null ? 130 : panelW - 64, 16, Component.literal("Name"));
        nameBox.setMaxLength(editing == null ? 32 : 64);
        addRenderableWidget(nameBox);
        if (editing == null) {
            nameBox.setHint(Component.literal("Playlist name..."));
            playlistList = new PlaylistListWidget(minecraft, panelW, listH, listY, 24);
            playlistList.setX(left);
            refreshEntries();
            addRenderableWidget(playlistList);
            addRenderableWidget(Button.builder(Component.literal("New +"), b -> createPlaylist())
                    .bounds(left + 134, rowY - 2, 60, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Import"), b -> importPlaylist())
                    .bounds(left + 198, rowY - 2, 60, 20).build());
        } else {
            nameBox.setValue(editing.getName());
            songList = new CheckboxSongListWidget(minecraft, panelW, listH, listY, 16, new HashSet<>());
            songList.setX(left);
            songList.setPlaylistSongs(editing, manager.getCachedEditAllSongs());
            addRenderableWidget(songList);
            addRenderableWidget(Button.builder(Component.literal("Save"), b -> saveEdit())
                    .bounds(left + panelW - 60, rowY - 2, 60, 20).build());
        }
    }

    /**
     * The row actions of the Playlists panel. Play loads the playlist and closes, like the panel.
     */
    private void refreshEntries() {
        // Edit opens an edit-mode screen with this one as its parent, and Delete rebuilds the rows
        // once the playlist and its file are gone.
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
        // Both export and import do nothing in fullscreen, so no file dialog is opened there.
        if (minecraft.getWindow().isFullscreen()) return;
        // Anything other than ASCII letters, digits, dots and hyphens becomes an underscore, so
        // "My Mix!" suggests "My_Mix_.json".
        String initial = p.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + ".json";
        String result = TinyFileDialogs.tinyfd_saveFileDialog("Export Playlist", initial, (PointerBuffer) null, null);
        // A null result means the dialog was cancelled. A chosen name ending in ".m3u" makes
        // exportToJson write M3U instead of JSON.
        if (result != null) {
            try { PlaylistManager.exportToJson(p, new File(result).toPath());
                NotificationManager.showSystem("Exported: " + p.getName()); }
            catch (Exception ex) { ex.printStackTrace();
                NotificationManager.showSystem("Export failed: " + p.getName()); }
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
        // The extension is compared in lower case, so "LIST.M3U" is read as M3U; any other
        // extension leaves imported null.
        String lower = file.getName().toLowerCase();
        Playlist imported = null;
        if (lower.endsWith(".json")) {
            try { imported = PlaylistManager.importFromJson(file.toPath()); }
            catch (Exception ex) { ex.printStackTrace(); }
        } else if (lower.endsWith(".m3u")) {
            imported = M3UHelper.importFromM3U(file);
        }
        // savePlaylist replaces any stored playlist with the same name, so importing a name that
        // already exists overwrites it.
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
        // A blank name keeps the old one; renamePlaylist deletes the old file before the rename.
        if (!newName.isEmpty()) PlaylistManager.getInstance().renamePlaylist(editing, newName);
        Set<String> checked = songList.getCheckedPaths();
        editing.getSongs().removeIf(s -> !checked.contains(s.getPath()));
        // Checked library songs are appended in library order, and the path check keeps a song
        // from being added twice.
        for (SongInfo song : manager.getCachedEditAllSongs()) {
            if (checked.contains(song.getPath())
                    && editing.getSongs().stream().noneMatch(s -> s.getPath().equals(song.getPath()))) {
                editing.addSong(song);
            }
        }
        // Each row path takes the first song with that path, so songs without a row are dropped
        // here.
        List<SongInfo> reordered = new ArrayList<>();
        for (String path : songList.getOrderedPaths()) {
            for (SongInfo s : editing.getSongs()) {
                if (s.getPath().equals(path)) { reordered.add(s); break; }
            }
        }
        // The live list is refilled rather than replaced because callers hold this same Playlist
        // instance and compare it with ==.
        editing.getSongs().clear();
        editing.getSongs().addAll(reordered);
        PlaylistManager.getInstance().savePlaylist(editing);
        PlaylistCoverWidget.invalidateCover(editing);
        manager.loadCustomPlaylist(editing);
        onClose();
    }
}
