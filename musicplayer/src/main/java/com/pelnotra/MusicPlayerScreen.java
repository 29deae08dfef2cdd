/*
 * Builds and drives the full-screen music player: a top bar with search and panel toggles, a
 * resizable library sidebar, a central song list that a settings, playlists, up-next or
 * playlist-edit panel can cover, a right-hand now-playing column, and a bottom bar of transport
 * buttons, progress and volume. Library, playback and settings state come from the manager
 * singleton and its config. The screen reads that state every frame to relabel buttons and redraw,
 * and it writes changes back through the config and the playback engine. Panels are switched
 * through setPanelMode, which rebuilds the panel's widgets and records them in panelWidgets so the
 * next switch can remove them. Layout is computed in init from the GUI width and recomputed by
 * updateLayout when a divider is dragged. Mouse input is routed by hand in mouseClicked, so the
 * context menu, speed dropdown, divider strips and hand-drawn panel rows are tested before the
 * regular widgets.
 */
package com.pelnotra;

import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.theme.ColorTheme;
import com.pelnotra.widget.CheckboxSongListWidget;
import com.pelnotra.widget.FlatButton;
import com.pelnotra.widget.PlaylistCoverWidget;
import com.pelnotra.widget.PlaylistListWidget;
import com.pelnotra.widget.ProgressBarWidget;
import com.pelnotra.widget.SidebarWidget;
import com.pelnotra.widget.SongListWidget;
import com.pelnotra.widget.VolumeSliderWidget;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.PointerBuffer;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Holds only view state. The song library, playlists and settings it shows live in the manager,
 * the playlist manager and the config, so a later instance shows the same data while its panel,
 * drag and menu state start fresh.
 */
public class MusicPlayerScreen extends Screen {
    /**
     * Fetched once in the constructor from the manager singleton; every read of config, engine,
     * source and current song goes through it.
     */
    private final MusicPlayerManager manager;

    private SongListWidget songList;
    private SidebarWidget sidebar;
    private ProgressBarWidget progressBar;
    private VolumeSliderWidget volumeSlider;
    private EditBox searchBox;
    private FlatButton prevButton;
    private FlatButton playPauseButton;
    private FlatButton nextButton;
    private FlatButton shuffleButton;
    private FlatButton repeatButton;
    private FlatButton speedButton;
    /**
     * NONE shows the song list and search box; every other mode hides both and draws a panel over
     * the middle column. PLAYLIST_EDIT also needs editingPlaylist set before the switch.
     */
    public enum PanelMode { NONE, SETTINGS, PLAYLISTS, UP_NEXT, PLAYLIST_EDIT }
    /**
     * Toggled by the speed button. While true, the preset list is drawn after all widgets and the
     * next left click is tested against it before anything else.
     */
    private boolean speedDropdownOpen = false;
    /**
     * Fixed speed steps shared by the dropdown and the settings cycle. The dropdown is one 14 px
     * row per entry, so six entries give 84 px, and index 2 (1.0) is the fallback when the current
     * speed matches no entry.
     */
    private static final float[] SPEED_PRESETS = { 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f };
    private FlatButton assignArtButton;
    private FlatButton settingsBtn;
    private FlatButton upNextBtn;
    private FlatButton playlistsBtn;
    private FlatButton closeBtn;
    private EditBox folderSetupBox;
    private FlatButton folderBrowseBtn;
    /**
     * Starts at NONE for each new screen instance; init keeps whatever value it holds when the
     * screen is rebuilt.
     */
    private PanelMode panelMode = PanelMode.NONE;

    /**
     * Playlist open in the edit panel. The playlists panel's edit action sets it before switching
     * modes, and choosing any other mode clears it.
     */
    private Playlist editingPlaylist = null;
    /**
     * Songs offered in the edit panel's All Songs view, taken from the manager's cache each time
     * the edit panel is built.
     */
    private java.util.List<SongInfo> editingAllSongs = java.util.List.of();
    private EditBox renameBox;
    private CheckboxSongListWidget checkboxList;
    /**
     * Which songs the edit panel lists: the literal All Songs, a playlist name, or folder:
     * followed by a folder path, as resolved by getFilteredEditSongs.
     */
    private String editSongSource = "All Songs";
    /**
     * Working copy of the configured extra folders. It is reloaded from the config on each init
     * and written back to the config whenever a folder is added or removed.
     */
    private final java.util.List<String> editFolderPaths = new java.util.ArrayList<>();
    /**
     * Source and remove buttons of the edit panel, kept apart so buildEditSourceRow can take down
     * and rebuild just that row without touching the rest of the panel.
     */
    private final java.util.List<FlatButton> editSourceButtons = new java.util.ArrayList<>();
    private final java.util.List<FlatButton> editRemoveButtons = new java.util.ArrayList<>();

    /**
     * Set only while the playlists panel is open; refreshPanel nulls it on every switch.
     */
    private PlaylistListWidget playlistList;

    /**
     * Vertical offset of the settings rows, zero or negative. Scrolling may write any value, and
     * renderSettingsPanel clamps it into range on the next frame.
     */
    private int settingsScrollY = 0;

    /**
     * Raw filter text; buildSettingsList lower-cases and trims it, and an empty filter shows every
     * row.
     */
    private String settingsFilter = "";
    private EditBox settingsSearchBox;

    /**
     * Every widget added by the current panel, so refreshPanel can remove exactly those before the
     * next panel is built.
     */
    private final List<AbstractWidget> panelWidgets = new ArrayList<>();

    /**
     * Layout metrics in GUI pixels, set in init and partly recomputed by updateLayout. The middle
     * column runs from middleLeft to heroLeft, and contentTop and contentBottom bound the area
     * between the top and bottom bars.
     */
    private int topBarH;
    private int bottomBarH;
    private int sidebarW;
    private int heroW;
    private int contentTop;
    private int contentBottom;
    private int middleLeft;
    private int middleWidth;
    private int heroLeft;

    /**
     * Looked up from the config on every call, so a theme picked in settings shows on the next
     * frame without rebuilding widgets.
     */
    private ColorTheme theme() {
        return ColorTheme.get(manager.getConfig().getThemeId());
    }

    private boolean shadow() {
        return theme().textHasShadow();
    }

    /**
     * Tooltip timing for the settings panel: the id under the mouse and when it first got there.
     * The description appears once the mouse has stayed over the same row for more than a second.
     */
    private String hoveredSettingId = null;
    private long hoverStartTime = 0;
    /**
     * Id of the settings slider pressed last. While it is set and settings is open, left drags
     * keep updating that setting, and a left release clears it.
     */
    private String draggingSliderId = null;

    /**
     * Divider drag state: which divider is held, the mouse x when the drag began, and the width or
     * left edge at that moment. Each drag event sets the size from the total movement rather than
     * adding per-event deltas.
     */
    private boolean isDraggingSidebar = false;
    private boolean isDraggingHero = false;
    private int dragStartX = 0;
    /**
     * GLFW cursor handle shared by every instance of this screen; zero until the mouse first nears
     * a divider.
     */
    private static long resizeCursor = 0;
    private boolean cursorIsResize = false;
    private int dragStartSidebarW = 0;
    private int dragStartHeroLeft = 0;
    /**
     * Width of the grab strip just right of each divider; for the sidebar it covers x from
     * sidebarW to sidebarW + 4 inclusive. The two minimums below are the smallest widths a drag
     * can leave the sidebar and the now-playing column.
     */
    private static final int DRAG_BORDER = 4;
    private static final int MIN_SIDEBAR = 80;
    private static final int MIN_HERO = 160;

    /**
     * Song context menu state, filled by the right-click callbacks of the song list and the edit
     * panel's checkbox list. ctxX and ctxY are the click point before the menu is moved on screen,
     * and the hovered indexes are rewritten while drawing.
     */
    private boolean ctxMenuActive;
    private SongInfo ctxSong;
    private int ctxX, ctxY;
    private boolean ctxShowPlaylistSub;
    private int ctxHoveredIdx = -1;
    private int ctxHoveredPlaylist = -1;

    /**
     * Recomputes the middle column from sidebarW and heroW after a divider drag or a layout reset.
     * It then resizes the sidebar, song list and art button and recenters the transport buttons.
     * At width 960 with sidebarW 140 and heroW 249 this gives middleLeft 141, middleWidth 569 and
     * heroLeft 711.
     */
    private void updateLayout() {
        middleLeft = sidebarW + 1;
        middleWidth = width - sidebarW - heroW - 2;
        heroLeft = width - heroW;
        if (sidebar != null) sidebar.setWidth(sidebarW - 1);
        if (songList != null) {
            songList.setX(middleLeft);
            songList.setWidth(middleWidth);
            boolean mcSource = manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT;
            // Same test as the cover header drawn in extractRenderState and the click band in
            // mouseClicked. A user-source custom playlist that is not named Liked Songs gets a 54
            // px header, so the list starts that much lower.
            boolean showCover = !mcSource && manager.isUsingCustomPlaylist()
                    && manager.getCurrentCustomPlaylist() != null
                    && !"Liked Songs".equals(manager.getCurrentCustomPlaylist().getName());
            int coverH = showCover ? 54 : 0;
            songList.setY(contentTop + coverH);
            songList.setHeight(contentBottom - contentTop - coverH);
        }
        // Only x is set here; renderHero moves and resizes this button over the album art every
        // frame that a song is active.
        if (assignArtButton != null) assignArtButton.setX(heroLeft + 8);
        // The sizes init gave the buttons, scaled below 960 px width.
        int btnSize = prevButton.getWidth();
        int speedBtnWidth = speedButton.getWidth();
        // Five transport buttons, a 16 px allowance and the speed button. At full size that
        // totals 150 px.
        int clusterWidth = btnSize * 5 + 16 + speedBtnWidth;
        // Centers the cluster between middleLeft and heroLeft but never closer than 6 px to the
        // sidebar. With middleLeft 141, heroLeft 711 and width 150 the cluster starts at 141 +
        // (570 - 150) / 2 = 351.
        int newClusterLeft = Math.max(middleLeft + 6,
            middleLeft + (heroLeft - middleLeft - clusterWidth) / 2);
        repositionTransportButtons(newClusterLeft, btnSize);
    }

    /**
     * Places the six bottom-bar buttons in one row at a step of btnSize + 4. With btnSize 20 and
     * clusterLeft 351 they land at 351, 375, 399, 423, 447 and 471; the last one is the speed
     * button.
     */
    private void repositionTransportButtons(int clusterLeft, int btnSize) {
        // Vertical center of the bottom bar minus half a button, moved 3 px down. With height 540,
        // bar height 54 and btnSize 20 this gives 486 + 27 - 10 + 3 = 506.
        int by = height - bottomBarH + bottomBarH / 2 - btnSize / 2 + 3;
        if (prevButton != null) prevButton.setX(clusterLeft);
        if (prevButton != null) prevButton.setY(by);
        if (playPauseButton != null) { playPauseButton.setX(clusterLeft + (btnSize + 4)); playPauseButton.setY(by); }
        if (nextButton != null) { nextButton.setX(clusterLeft + (btnSize + 4) * 2); nextButton.setY(by); }
        if (shuffleButton != null) { shuffleButton.setX(clusterLeft + (btnSize + 4) * 3); shuffleButton.setY(by); }
        if (repeatButton != null) { repeatButton.setX(clusterLeft + (btnSize + 4) * 4); repeatButton.setY(by); }
        if (speedButton != null) { speedButton.setX(clusterLeft + (btnSize + 4) * 5); speedButton.setY(by); }
    }

    /**
     * Only stores the manager. Every widget is created in init, which the screen framework calls
     * once the screen has a size.
     */
    public MusicPlayerScreen() {
        super(Component.literal("♫ Music Player"));
        this.manager = MusicPlayerManager.getInstance();
    }

    private void updateResizeCursor(boolean show) {
        // GLFW is called only when the cursor state changes. The resize cursor is created once and
        // reused by every player screen. Failures are ignored.
        if (show == cursorIsResize) return;
        cursorIsResize = show;
        try {
            long window = minecraft.getWindow().handle();
            if (show) {
                if (resizeCursor == 0) resizeCursor = org.lwjgl.glfw.GLFW.glfwCreateStandardCursor(0x36005);
                org.lwjgl.glfw.GLFW.glfwSetCursor(window, resizeCursor);
            } else {
                // Passing zero gives the window back GLFW's default arrow cursor.
                org.lwjgl.glfw.GLFW.glfwSetCursor(window, 0);
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void init() {
        // The library is read from disk only if the manager has not loaded it yet, so reopening or
        // resizing the screen does not rescan.
        if (!manager.isLoaded()) {
            manager.reloadLibraryFromDisk();
        }
        // Shrinks fixed sizes linearly below 960 px of GUI width and never enlarges them, and each
        // size then has its own floor. At width 480 the scale is 0.5, giving topBarH max(16, 13) =
        // 16 and bottomBarH max(34, 27) = 34.
        float guiScale = Math.min(1.0f, width / 960f);
        topBarH = Math.max(16, (int)(26 * guiScale));
        bottomBarH = Math.max(34, (int)(54 * guiScale));
        int tbSize = Math.max(12, (int)(18 * guiScale));
        int searchH = Math.max(12, (int)(16 * guiScale));
        com.pelnotra.config.MusicPlayerConfig cfg = manager.getConfig();
        // A remembered width is used only when the option is on and a width was saved. It is
        // capped at the scaled maximum but gets no minimum here.
        if (cfg.isRememberResizing() && cfg.getSidebarWidth() > 0) {
            sidebarW = Math.min(cfg.getSidebarWidth(), (int)(190 * guiScale));
        } else {
            // The default sidebar is 14% of the width, held between the scaled 140 and 190. At
            // width 960 that is max(140, min(190, 134)) = 140, and at 1920 it is 190.
            sidebarW = Math.max((int)(140 * guiScale), Math.min((int)(190 * guiScale), width * 14 / 100));
        }
        if (cfg.isRememberResizing() && cfg.getHeroWidth() > 0) {
            heroW = Math.min(cfg.getHeroWidth(), (int)(280 * guiScale));
        } else {
            // The default hero column is 26% of the width, held between the scaled 200 and 280. At
            // width 960 that is 249, and at 1920 it is 280.
            heroW = Math.max((int)(200 * guiScale), Math.min((int)(280 * guiScale), width * 26 / 100));
        }
        contentTop = topBarH + 2;
        contentBottom = height - bottomBarH;
        middleLeft = sidebarW + 1;
        middleWidth = width - sidebarW - heroW - 2;
        heroLeft = width - heroW;

        // The edit panel's folder list is reloaded here. Folders added or removed through the edit
        // panel survive a rebuild because each change is also written to the config.
        editFolderPaths.clear();
        editFolderPaths.addAll(cfg.getFolderPaths());

        // The search box fills the top bar up to the four square buttons on the right plus an 8 px
        // margin. At width 960 with tbSize 18 that limit is 960 - 84 - 8 = 868, so the box is 860
        // px wide, and never less than 80.
        int searchRightLimit = width - (tbSize * 4 + 12) - 8;
        int searchX = 8;
        int searchW = Math.max(80, searchRightLimit - searchX);
        int searchY = Math.max(3, (int)(5 * guiScale));
        searchBox = new EditBox(font, searchX, searchY, searchW, searchH, Component.literal("Search"));
        searchBox.setMaxLength(64);
        searchBox.setHint(Component.literal("Search..."));
        // Typing filters the song list only while no panel is open. Focus is set again on every
        // change so the box keeps keyboard input.
        searchBox.setResponder(query -> {
            if (panelMode == PanelMode.NONE) {
                songList.setFilter(query);
            }
            setFocused(searchBox);
        });
        addRenderableWidget(searchBox);

        int tbY = Math.max(2, (int)(4 * guiScale));
        // Top-bar buttons are placed right to left, each tbSize + 3 left of the previous one. At
        // width 960 with tbSize 18 the close button sits at 936, then settings at 915, up next at
        // 894 and playlists at 873.
        int tbX = width - tbSize - 6;
        closeBtn = new FlatButton(tbX, tbY, tbSize, tbSize, Component.literal("X"), this::onClose);
        addRenderableWidget(closeBtn);
        tbX -= tbSize + 3;

        // Each panel button toggles: pressing it while its own panel is open returns to the song
        // list, otherwise it switches straight to that panel.
        settingsBtn = new FlatButton(tbX, tbY, tbSize, tbSize, Component.literal("⚙"), () -> {
            if (panelMode == PanelMode.SETTINGS) setPanelMode(PanelMode.NONE);
            else setPanelMode(PanelMode.SETTINGS);
        });
        addRenderableWidget(settingsBtn);
        tbX -= tbSize + 3;

        upNextBtn = new FlatButton(tbX, tbY, tbSize, tbSize, Component.literal("⋮"), () -> {
            if (panelMode == PanelMode.UP_NEXT) setPanelMode(PanelMode.NONE);
            else setPanelMode(PanelMode.UP_NEXT);
        });
        addRenderableWidget(upNextBtn);
        tbX -= tbSize + 3;

        playlistsBtn = new FlatButton(tbX, tbY, tbSize, tbSize, Component.literal("☰"), () -> {
            if (panelMode == PanelMode.PLAYLISTS) setPanelMode(PanelMode.NONE);
            else setPanelMode(PanelMode.PLAYLISTS);
        });
        addRenderableWidget(playlistsBtn);

        int sidebarH = contentBottom - contentTop;
        int sidebarItemH = Math.max(14, (int)(18 * guiScale));
        // The sidebar fills the height between the bars and is one pixel narrower than sidebarW,
        // so it stops before the divider line drawn at x = sidebarW.
        sidebar = new SidebarWidget(minecraft, sidebarW - 1, sidebarH, contentTop, sidebarItemH);
        sidebar.setX(0);
        sidebar.setY(contentTop);
        // Choosing a sidebar entry first closes any open panel, so the song list it fills is
        // visible.
        sidebar.setOnSelect((kind, playlist) -> {
            if (panelMode != PanelMode.NONE) setPanelMode(PanelMode.NONE);
            onSidebarSelect(kind, playlist);
        });
        addRenderableWidget(sidebar);

        int listTop = contentTop;
        int listHeight = contentBottom - listTop;
        int cfgEntryH = cfg.getSongEntryHeight();
        // A configured row height above zero is used as given; zero means automatic, which is 16
        // px scaled with a 12 px floor.
        int songItemH = cfgEntryH > 0 ? cfgEntryH : Math.max(12, (int)(16 * guiScale));
        songList = new SongListWidget(minecraft, middleWidth, listHeight, listTop, songItemH);
        songList.setX(middleLeft);
        songList.setY(listTop);
        // A right click only records the song and the point and opens the menu. The menu is drawn
        // later by renderContextMenu and hit-tested by handleContextMenuClick.
        songList.setOnRightClick((song, mx, my) -> {
            ctxSong = song; ctxX = mx; ctxY = my;
            ctxShowPlaylistSub = false;
            ctxHoveredIdx = -1; ctxHoveredPlaylist = -1;
            ctxMenuActive = true;
        });
        // The list is filled before the scroll restore so that the restore can point at the
        // current song's row.
        populateSongList();
        restoreSongListScroll();
        addRenderableWidget(songList);

        int barTop = height - bottomBarH;
        int barCenterY = barTop + bottomBarH / 2;
        int btnSize = Math.max(14, (int)(20 * guiScale));
        int speedBtnWidth = Math.max(24, (int)(34 * guiScale));
        int volWidth = Math.max(50, (int)(80 * guiScale));
        // Same width formula as updateLayout, so the cluster starts where a later recenter would
        // put it.
        int clusterWidth = btnSize * 5 + 16 + speedBtnWidth;
        int volX = width - volWidth - 10;
        int clusterLeft = Math.max(middleLeft + 6,
            middleLeft + (heroLeft - middleLeft - clusterWidth) / 2);
        int btnY = barCenterY - btnSize / 2 + 3;

        prevButton = new FlatButton(clusterLeft, btnY, btnSize, btnSize,
            Component.literal("⏮"), () -> manager.previousTrack());
        addRenderableWidget(prevButton);

        playPauseButton = new FlatButton(clusterLeft + (btnSize + 4), btnY, btnSize, btnSize,
            Component.literal("▶"), () -> manager.togglePlayPause());
        addRenderableWidget(playPauseButton);

        nextButton = new FlatButton(clusterLeft + (btnSize + 4) * 2, btnY, btnSize, btnSize,
            Component.literal("⏭"), () -> manager.nextTrack());
        addRenderableWidget(nextButton);

        // Toggles only between SHUFFLE and SEQUENTIAL. Leaving shuffle always returns to plain
        // order, and turning it on from a repeat mode replaces that mode.
        shuffleButton = new FlatButton(clusterLeft + (btnSize + 4) * 3, btnY, btnSize, btnSize,
            Component.literal("⇆"), () -> {
                var mode = manager.getConfig().getPlaybackMode();
                manager.setPlaybackMode(mode == MusicPlayerConfig.PlaybackMode.SHUFFLE
                    ? MusicPlayerConfig.PlaybackMode.SEQUENTIAL
                    : MusicPlayerConfig.PlaybackMode.SHUFFLE);
            });
        addRenderableWidget(shuffleButton);

        // Cycles REPEAT_ALL to REPEAT_ONE to SEQUENTIAL; from SEQUENTIAL or SHUFFLE it goes to
        // REPEAT_ALL.
        repeatButton = new FlatButton(clusterLeft + (btnSize + 4) * 4, btnY, btnSize, btnSize,
            Component.literal("↻"), () -> {
                var mode = manager.getConfig().getPlaybackMode();
                if (mode == MusicPlayerConfig.PlaybackMode.REPEAT_ALL)
                    manager.setPlaybackMode(MusicPlayerConfig.PlaybackMode.REPEAT_ONE);
                else if (mode == MusicPlayerConfig.PlaybackMode.REPEAT_ONE)
                    manager.setPlaybackMode(MusicPlayerConfig.PlaybackMode.SEQUENTIAL);
                else
                    manager.setPlaybackMode(MusicPlayerConfig.PlaybackMode.REPEAT_ALL);
            });
        addRenderableWidget(repeatButton);

        int speedBtnX = clusterLeft + (btnSize + 4) * 5;
        // Its label is set once from the config here and refreshed every frame in
        // extractRenderState; pressing the button only opens or closes the preset dropdown.
        speedButton = new FlatButton(speedBtnX, btnY, speedBtnWidth, btnSize,
            Component.literal(formatSpeed(manager.getConfig().getPlaybackSpeed())), () -> {
            speedDropdownOpen = !speedDropdownOpen;
        });
        addRenderableWidget(speedButton);

        int progressX = middleLeft + 8;
        // The progress bar runs from 8 px into the middle column to 8 px left of the volume slider
        // at the right edge.
        int progressW = volX - progressX - 8;
        progressBar = new ProgressBarWidget(progressX, barTop + 4, progressW, 6);
        addRenderableWidget(progressBar);

        volumeSlider = new VolumeSliderWidget(volX, btnY + 4, volWidth, 12);
        addRenderableWidget(volumeSlider);

        // Created at the hero's top-left with a placeholder size; renderHero resizes it to the
        // album art square whenever a song is active.
        int artBtnSize = Math.max(32, (int)(48 * guiScale));
        assignArtButton = new FlatButton(heroLeft + 8, contentTop + 8,
            artBtnSize, artBtnSize, Component.literal("+"), this::assignAlbumArt);
        assignArtButton.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Assign album art (PNG)")));
        addRenderableWidget(assignArtButton);

        // The folder setup group is a text box plus a 56 px browse button, centered in the middle
        // column. At middleWidth 569 the box is min(200, 509) = 200 wide, and the group starts at
        // 141 + (569 - 260) / 2 = 295.
        int setupW = Math.min(200, middleWidth - 60);
        int btnW = 56;
        int gap = 4;
        int groupW = setupW + gap + btnW;
        int groupX = middleLeft + (middleWidth - groupW) / 2;
        int setupY = contentTop + 60;
        folderSetupBox = new EditBox(font, groupX, setupY, setupW, 16, Component.literal("Music Folder"));
        folderSetupBox.setValue(cfg.getMusicFolderPath());
        folderSetupBox.setMaxLength(512);
        folderSetupBox.setHint(Component.literal("Path to your music folder..."));
        // Hidden until extractRenderState finds an empty user library with no folder set.
        folderSetupBox.visible = false;
        addRenderableWidget(folderSetupBox);

        folderBrowseBtn = new FlatButton(groupX + setupW + gap, setupY, btnW, 16,
            Component.literal("Browse"), () -> {
            // Native dialogs are skipped in fullscreen, so the button then does nothing. When a
            // folder is chosen, the path is saved, the library is reloaded from disk, and the list
            // is refilled with an empty search.
            if (minecraft.getWindow().isFullscreen()) return;
            String initial = manager.getConfig().getMusicFolderPath();
            if (initial.isEmpty()) initial = System.getProperty("user.home");
            String result = TinyFileDialogs.tinyfd_selectFolderDialog("Select music folder", initial);
            if (result != null && !result.isEmpty()) {
                manager.getConfig().setMusicFolderPath(result);
                folderSetupBox.setValue(result);
                manager.reloadLibraryFromDisk();
                refreshSongList();
            }
        });
        folderBrowseBtn.visible = false;
        addRenderableWidget(folderBrowseBtn);
        // A rebuild (a resize, or the screen shown again) keeps the open panel, so its widgets
        // are built again too.
        refreshPanel();
    }

    /**
     * All panel switches go through here, so the old panel's widgets are removed and the new ones
     * built in one step. Setting panelMode on its own would leave the old panel's widgets on
     * screen.
     */
    private void setPanelMode(PanelMode mode) {
        panelMode = mode;
        refreshPanel();
    }

    /**
     * Takes down whatever the previous panel added and resets panel-local state, including the
     * settings scroll. It then shows or hides the song list and search box and builds the new
     * panel. SETTINGS adds its filter box before the switch. SETTINGS and UP_NEXT both take the
     * default branch because their rows are drawn and clicked by hand rather than built as
     * widgets.
     */
    private void refreshPanel() {
        for (AbstractWidget w : panelWidgets) removeWidget(w);
        panelWidgets.clear();
        renameBox = null;
        checkboxList = null;
        playlistList = null;
        editSourceButtons.clear();
        editRemoveButtons.clear();
        settingsSearchBox = null;
        settingsScrollY = 0;

        boolean panelActive = panelMode != PanelMode.NONE;
        songList.visible = !panelActive;
        searchBox.visible = !panelActive;

        if (!panelActive) {
            editingPlaylist = null;
            return;
        }

        if (panelMode == PanelMode.SETTINGS) {
            editingPlaylist = null;
            settingsFilter = "";
            // The filter box is right-aligned in the panel header row, at most 140 px wide and at
            // least 40 px narrower than the column.
            int sbW = Math.min(140, middleWidth - 40);
            int sbX = middleLeft + middleWidth - sbW - 10;
            settingsSearchBox = new EditBox(font, sbX, contentTop + 21, sbW, 14, Component.literal("Filter"));
            settingsSearchBox.setMaxLength(32);
            settingsSearchBox.setHint(Component.literal("Filter..."));
            settingsSearchBox.setResponder(q -> {
                settingsFilter = q != null ? q : "";
            });
            addRenderableWidget(settingsSearchBox);
            panelWidgets.add(settingsSearchBox);
        }
        switch (panelMode) {
            case PLAYLISTS -> { editingPlaylist = null; setupPlaylistsPanel(); }
            case PLAYLIST_EDIT -> setupPlaylistEditPanel();
            default -> editingPlaylist = null;
        }
    }

    /**
     * Builds the playlist list and a bottom row for creating and importing playlists. Each list
     * entry gets play, edit, delete and export actions. Delete, create and import refill the list
     * with the same four actions and refresh the sidebar, so both show the change.
     */
    private void setupPlaylistsPanel() {
        int listY = contentTop + 28;
        int listH = contentBottom - listY - 48;
        playlistList = new PlaylistListWidget(minecraft, middleWidth - 20, listH, listY, 24);
        playlistList.setX(middleLeft + 10);
        playlistList.setY(listY);
        // One-element holder that lets the delete action pass itself to refreshEntries; a lambda
        // cannot refer to the local variable it is being assigned to.
        PlaylistListWidget.PlaylistAction[] deleteAction = new PlaylistListWidget.PlaylistAction[1];
        // Makes the playlist current, refills and scrolls the song list, and returns to it.
        PlaylistListWidget.PlaylistAction playAction = p -> {
            manager.loadCustomPlaylist(p);
            populateSongList(); restoreSongListScroll();
            setPanelMode(PanelMode.NONE);
        };
        // editingPlaylist must be set before the mode switch, because setupPlaylistEditPanel
        // builds nothing when it is null.
        PlaylistListWidget.PlaylistAction editAction = p -> {
            editingPlaylist = p;
            setPanelMode(PanelMode.PLAYLIST_EDIT);
        };
        PlaylistListWidget.PlaylistAction exportAction = p -> {
            if (minecraft.getWindow().isFullscreen()) return;
            // Every character other than a letter, digit, dot or hyphen becomes an underscore in
            // the suggested file name, so a playlist named My Mix! is offered as My_Mix_.json.
            String initial = p.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + ".json";
            String result = TinyFileDialogs.tinyfd_saveFileDialog("Export Playlist", initial, (PointerBuffer) null, null);
            // A cancelled dialog returns null and nothing happens; a failed write is printed and
            // reported in a notification.
            if (result != null) {
                try { PlaylistManager.exportToJson(p, new java.io.File(result).toPath());
                    com.pelnotra.hud.NotificationManager.showSystem("Exported: " + p.getName()); }
                catch (Exception ex) { ex.printStackTrace();
                    com.pelnotra.hud.NotificationManager.showSystem("Export failed: " + p.getName()); }
            }
        };
        deleteAction[0] = p -> {
            PlaylistManager.getInstance().deletePlaylist(p);
            populateSongList(); restoreSongListScroll();
            playlistList.refreshEntries(playAction, editAction, deleteAction[0], exportAction);
            sidebar.refresh();
        };
        playlistList.refreshEntries(playAction, editAction, deleteAction[0], exportAction);
        addRenderableWidget(playlistList);
        panelWidgets.add(playlistList);

        EditBox newNameBox = new EditBox(font, middleLeft + 10, contentBottom - 22, 120, 16, Component.literal("New name"));
        newNameBox.setMaxLength(32);
        newNameBox.setHint(Component.literal("Playlist name..."));
        addRenderableWidget(newNameBox);
        panelWidgets.add(newNameBox);
        // Blank names, after trimming, are ignored. A new empty playlist is saved, the box is
        // cleared, and the list and sidebar are refreshed.
        FlatButton createBtn = new FlatButton(middleLeft + 136, contentBottom - 22, 60, 16, Component.literal("New +"), () -> {
            String name = newNameBox.getValue().trim();
            if (!name.isEmpty()) {
                Playlist p = new Playlist(name);
                PlaylistManager.getInstance().savePlaylist(p);
                newNameBox.setValue("");
                playlistList.refreshEntries(playAction, editAction, deleteAction[0], exportAction);
                sidebar.refresh();
            }
        });
        addRenderableWidget(createBtn);
        panelWidgets.add(createBtn);
        FlatButton importBtn = new FlatButton(middleLeft + 200, contentBottom - 22, 50, 16, Component.literal("Import"), () -> {
            if (minecraft.getWindow().isFullscreen()) return;
            String initialPath = manager.getConfig().getMusicFolderPath();
            if (initialPath.isEmpty()) initialPath = System.getProperty("user.home");
            // The file type is chosen by the extension in lower case: .json goes through the
            // playlist manager, .m3u through the M3U helper, and anything else imports nothing. A
            // playlist is saved only if something was read and it has at least one song. JSON read
            // errors are printed and treated as nothing read.
            String result = TinyFileDialogs.tinyfd_openFileDialog("Import Playlist", initialPath, (PointerBuffer) null, null, false);
            if (result != null) {
                java.io.File file = new java.io.File(result);
                String lower = file.getName().toLowerCase();
                Playlist imported = null;
                if (lower.endsWith(".json")) {
                    try { imported = PlaylistManager.importFromJson(file.toPath()); }
                    catch (Exception ex) { ex.printStackTrace(); }
                } else if (lower.endsWith(".m3u")) {
                    imported = com.pelnotra.M3UHelper.importFromM3U(file);
                }
                if (imported != null && !imported.getSongs().isEmpty()) {
                    PlaylistManager.getInstance().savePlaylist(imported);
                    playlistList.refreshEntries(playAction, editAction, deleteAction[0], exportAction);
                    sidebar.refresh();
                    com.pelnotra.hud.NotificationManager.showSystem("Imported: " + imported.getName() + " (" + imported.getSongs().size() + " songs)");
                }
            }
        });
        addRenderableWidget(importBtn);
        panelWidgets.add(importBtn);
    }

    /**
     * Builds the edit panel for editingPlaylist: a rename box, the source row, a checkbox list of
     * the chosen source, and cover and save buttons along the bottom. Nothing is built when no
     * playlist is set. The checkbox list starts at the y returned by buildEditSourceRow, so it
     * sits below however many lines the source buttons wrap onto.
     */
    private void setupPlaylistEditPanel() {
        if (editingPlaylist == null) return;
        int editY = contentTop + 24;
        int editBoxW = middleWidth - 20;
        renameBox = new EditBox(font, middleLeft + 10, editY, editBoxW, 16, Component.literal("Playlist Name"));
        renameBox.setValue(editingPlaylist.getName());
        renameBox.setMaxLength(64);
        addRenderableWidget(renameBox);
        panelWidgets.add(renameBox);

        // Each opening resets the source to All Songs, so the source buttons built next show that
        // one as active.
        editingAllSongs = manager.getCachedEditAllSongs();
        editSongSource = "All Songs";

        int srcBottom = buildEditSourceRow();

        int listY = srcBottom;
        // Leaves 32 px under the list for the bottom row of buttons.
        int listH = contentBottom - listY - 32;
        checkboxList = new CheckboxSongListWidget(minecraft, middleWidth - 20, listH, listY, 16,
            new java.util.HashSet<>());
        checkboxList.setX(middleLeft + 10);
        checkboxList.setY(listY);
        checkboxList.setOnRightClick((song, mx, my) -> {
            ctxSong = song; ctxX = mx; ctxY = my;
            ctxShowPlaylistSub = false;
            ctxHoveredIdx = -1; ctxHoveredPlaylist = -1;
            ctxMenuActive = true;
        });
        rebuildEditSongList();
        addRenderableWidget(checkboxList);
        panelWidgets.add(checkboxList);

        FlatButton setCoverBtn = new FlatButton(middleLeft + 10, contentBottom - 22, 70, 18,
            Component.literal("Set Cover"), () -> {
            // The dialog opens at the current cover, else at the music folder, else at the home
            // folder. A chosen path is kept only if the file exists, and the cached cover id is
            // cleared so the cover is loaded again from the new path. The change is saved at once,
            // without waiting for Save.
            if (minecraft.getWindow().isFullscreen()) return;
            String initial = editingPlaylist.getCustomCoverPath();
            if (initial == null || initial.isEmpty()) {
                initial = manager.getConfig().getMusicFolderPath();
                if (initial.isEmpty()) initial = System.getProperty("user.home");
            }
            String result = TinyFileDialogs.tinyfd_openFileDialog("Select playlist cover PNG", initial, (PointerBuffer) null, null, false);
            if (result != null && !result.isEmpty()) {
                java.io.File f = new java.io.File(result);
                if (f.exists() && AlbumArtManager.getInstance() != null) {
                    editingPlaylist.setCustomCoverPath(result);
                    editingPlaylist.setCachedCoverId(null);
                    PlaylistManager.getInstance().savePlaylist(editingPlaylist);
                }
            }
        });
        addRenderableWidget(setCoverBtn);
        panelWidgets.add(setCoverBtn);

        FlatButton resetCoverBtn = new FlatButton(middleLeft + 85, contentBottom - 22, 72, 18,
            Component.literal("Reset Cover"), () -> {
            // Clears both the custom path and the cached id and saves at once, without waiting for
            // Save.
            editingPlaylist.setCustomCoverPath(null);
            editingPlaylist.setCachedCoverId(null);
            PlaylistManager.getInstance().savePlaylist(editingPlaylist);
        });
        addRenderableWidget(resetCoverBtn);
        panelWidgets.add(resetCoverBtn);

        FlatButton saveBtn = new FlatButton(middleLeft + middleWidth - 140, contentBottom - 22, 60, 18,
            Component.literal("Save"), () -> {
            // Applies the panel in order. It renames when the box is not blank, drops songs whose
            // paths are unchecked, appends checked songs from the source now shown that are not
            // yet in the playlist, and then reorders by the widget's path order. After saving it
            // invalidates the cover, makes the playlist current, refreshes the list and sidebar,
            // and closes the panel. Any exception is printed and the panel stays open.
            try {
                String newName = renameBox.getValue().trim();
                if (!newName.isEmpty()) PlaylistManager.getInstance().renamePlaylist(editingPlaylist, newName);
                java.util.Set<String> checkedPaths = checkboxList.getCheckedPaths();
                editingPlaylist.getSongs().removeIf(s -> !checkedPaths.contains(s.getPath()));
                // Only songs of the source shown now can be added, so a checked path that belongs
                // neither to the playlist nor to that source is not added.
                for (SongInfo song : getFilteredEditSongs()) {
                    if (checkedPaths.contains(song.getPath())
                        && editingPlaylist.getSongs().stream().noneMatch(s -> s.getPath().equals(song.getPath()))) {
                        editingPlaylist.addSong(song);
                    }
                }
                // When the widget reports an order, the playlist is rebuilt from it, taking the
                // first song for each path. Songs whose paths are absent from that order are left
                // out. An empty order keeps the current order.
                java.util.List<String> ordered = checkboxList.getOrderedPaths();
                if (!ordered.isEmpty()) {
                    java.util.List<SongInfo> reordered = new java.util.ArrayList<>();
                    for (String path : ordered) {
                        for (SongInfo s : editingPlaylist.getSongs()) {
                            if (s.getPath().equals(path)) { reordered.add(s); break; }
                        }
                    }
                    editingPlaylist.getSongs().clear();
                    editingPlaylist.getSongs().addAll(reordered);
                }
                PlaylistManager.getInstance().savePlaylist(editingPlaylist);
                PlaylistCoverWidget.invalidateCover(editingPlaylist);
                manager.loadCustomPlaylist(editingPlaylist);
                populateSongList(); restoreSongListScroll();
                sidebar.refresh();
                setPanelMode(PanelMode.NONE);
            } catch (Exception ex) { ex.printStackTrace(); }
        });
        addRenderableWidget(saveBtn);
        panelWidgets.add(saveBtn);
    }

    /**
     * Resolves editSongSource. All Songs gives the cached list. folder: plus a path gives a fresh
     * recursive scan of that folder, or an empty list if it is no longer a directory. Any other
     * value is matched against playlist names, falling back to all songs when no playlist has that
     * name. A folder source rescans the disk on every call, including each rebuild and each Save.
     */
    private java.util.List<SongInfo> getFilteredEditSongs() {
        if ("All Songs".equals(editSongSource)) return editingAllSongs;
        if (editSongSource != null && editSongSource.startsWith("folder:")) {
            String folderPath = editSongSource.substring("folder:".length());
            java.io.File folder = new java.io.File(folderPath);
            if (folder.isDirectory()) return scanFolderForSongs(folder);
            return java.util.List.of();
        }
        for (Playlist pl : PlaylistManager.getInstance().getPlaylists()) {
            if (pl.getName().equals(editSongSource)) return pl.getSongs();
        }
        return editingAllSongs;
    }

    /**
     * Sorting by lower-cased title makes the order ignore case.
     */
    private java.util.List<SongInfo> scanFolderForSongs(java.io.File folder) {
        java.util.List<SongInfo> result = new java.util.ArrayList<>();
        scanFolderRecursive(folder, result);
        result.sort(java.util.Comparator.comparing(s -> s.getTitle().toLowerCase()));
        return result;
    }

    /**
     * Depth-first walk that adds files whose lower-cased names end in one of five audio
     * extensions. A directory that cannot be listed yields null and is skipped. Entries are added
     * in listFiles order, and the caller sorts them afterwards.
     */
    private void scanFolderRecursive(java.io.File dir, java.util.List<SongInfo> out) {
        java.io.File[] entries = dir.listFiles();
        if (entries == null) return;
        for (java.io.File f : entries) {
            if (f.isDirectory()) {
                scanFolderRecursive(f, out);
            } else {
                String lower = f.getName().toLowerCase();
                if (lower.endsWith(".mp3") || lower.endsWith(".wav")
                    || lower.endsWith(".flac") || lower.endsWith(".m4a") || lower.endsWith(".aac")) {
                    out.add(SongInfo.fromFile(f));
                }
            }
        }
    }

    /**
     * Does nothing unless both the edit panel's checkbox list and the edited playlist exist.
     */
    private void rebuildEditSongList() {
        if (checkboxList == null || editingPlaylist == null) return;
        java.util.List<SongInfo> filtered = getFilteredEditSongs();
        checkboxList.setPlaylistSongs(editingPlaylist, filtered);
    }

    /**
     * Marks a button active when its label text equals editSongSource and inactive otherwise; the
     * + button is in this list too.
     */
    private void updateEditSourceButtons() {
        for (FlatButton btn : editSourceButtons) {
            btn.setActive(btn.getMessage().getString().equals(editSongSource));
        }
    }

    /**
     * Rebuilds the row of source buttons under the rename box and returns the y just below its
     * last line, where the checkbox list must start. Buttons flow left to right, 4 px apart, and
     * wrap to a new 16 px line whenever the next one would pass 10 px left of heroLeft. The order
     * is All Songs, each other playlist, each extra folder with its remove button, and then the +
     * button that adds a folder.
     */
    private int buildEditSourceRow() {
        int srcY = (renameBox != null ? renameBox.getY() + renameBox.getHeight() : contentTop + 24) + 2;
        // Only this row's old buttons are taken out of the screen and out of panelWidgets; the
        // rename box and checkbox list stay.
        for (FlatButton btn : editSourceButtons) { removeWidget(btn); panelWidgets.remove(btn); }
        editSourceButtons.clear();
        for (FlatButton btn : editRemoveButtons) { removeWidget(btn); panelWidgets.remove(btn); }
        editRemoveButtons.clear();
        int srcX = middleLeft + 10;
        net.minecraft.client.gui.Font ft = font;
        FlatButton allBtn = new FlatButton(srcX, srcY, ft.width("All Songs") + 10, 14,
            Component.literal("All Songs"), () -> { editSongSource = "All Songs"; updateEditSourceButtons(); rebuildEditSongList(); });
        allBtn.setActive("All Songs".equals(editSongSource));
        addRenderableWidget(allBtn);
        panelWidgets.add(allBtn);
        editSourceButtons.add(allBtn);
        srcX += allBtn.getWidth() + 4;
        for (Playlist pl : PlaylistManager.getInstance().getPlaylists()) {
            // The playlist being edited is not offered as its own source.
            if (pl == editingPlaylist) continue;
            String pn = pl.getName();
            int bw = ft.width(pn) + 10;
            // The wrap test keeps 24 px to spare beyond the button's own width.
            if (srcX + bw + 24 > heroLeft - 10) { srcX = middleLeft + 10; srcY += 16; }
            FlatButton btn = new FlatButton(srcX, srcY, bw, 14, Component.literal(pn),
                () -> { editSongSource = pn; updateEditSourceButtons(); rebuildEditSongList(); });
            btn.setActive(pn.equals(editSongSource));
            addRenderableWidget(btn);
            panelWidgets.add(btn);
            editSourceButtons.add(btn);
            srcX += bw + 4;
        }
        for (int fi = 0; fi < editFolderPaths.size(); fi++) {
            String fp = editFolderPaths.get(fi);
            String fname = new java.io.File(fp).getName();
            // Folder buttons are capped at 120 px. A longer name is cut to fit the 110 px of text
            // space and gets an ellipsis.
            int bw = Math.min(ft.width(fname) + 10, 120);
            int xBtnW = ft.width("×") + 6;
            if (srcX + bw + xBtnW + 8 > heroLeft - 10) { srcX = middleLeft + 10; srcY += 16; }
            // The index is captured per button. Every removal rebuilds the whole row, so the
            // captured indexes stay in step with editFolderPaths.
            final int fIdx = fi;
            String label = ft.width(fname) > bw - 10 ? ft.plainSubstrByWidth(fname, bw - 10) + "…" : fname;
            FlatButton fBtn = new FlatButton(srcX, srcY, bw, 14, Component.literal(label),
                () -> { editSongSource = "folder:" + editFolderPaths.get(fIdx); updateEditSourceButtons(); rebuildEditSongList(); });
            fBtn.setActive(editSongSource != null && editSongSource.equals("folder:" + fp));
            addRenderableWidget(fBtn);
            panelWidgets.add(fBtn);
            editSourceButtons.add(fBtn);
            srcX += bw + 2;
            if (srcX + xBtnW + 4 > heroLeft - 10) { srcX = middleLeft + 10; srcY += 16; }
            FlatButton rmBtn = new FlatButton(srcX, srcY, xBtnW, 14, Component.literal("×"),
                () -> {
                    editFolderPaths.remove(fIdx);
                    manager.getConfig().setFolderPaths(editFolderPaths);
                    editSongSource = "All Songs";
                    int newY = buildEditSourceRow();
                    if (checkboxList != null) { checkboxList.setY(newY); checkboxList.setHeight(contentBottom - newY - 32); }
                    rebuildEditSongList();
                });
            addRenderableWidget(rmBtn);
            panelWidgets.add(rmBtn);
            editRemoveButtons.add(rmBtn);
            srcX += xBtnW + 4;
        }
        int plusW = 20;
        if (srcX + plusW + 4 > heroLeft - 10) { srcX = middleLeft + 10; srcY += 16; }
        FlatButton plusBtn = new FlatButton(srcX, srcY, plusW, 14, Component.literal("+"),
            () -> {
                // Errors from the dialog or the scan are printed instead of escaping the click
                // handler.
                try {
                    if (minecraft.getWindow().isFullscreen()) return;
                    String initial = manager.getConfig().getMusicFolderPath();
                    if (initial.isEmpty()) initial = System.getProperty("user.home");
                    String result = TinyFileDialogs.tinyfd_selectFolderDialog("Select a music folder", initial);
                    System.out.println("[Melodix] Folder dialog returned: " + result);
                    if (result != null && !result.isEmpty()) {
                        java.io.File pick = new java.io.File(result);
                        if (pick.isDirectory()) {
                            // Trailing slashes are stripped before the duplicate check, so a path
                            // given with and without a final slash is one entry, and an existing
                            // entry is ignored. A new folder becomes the selected source, and the
                            // list moves below the longer row and is rebuilt.
                            String canon = result.replaceAll("/+$", "");
                            if (!editFolderPaths.contains(canon)) {
                                editFolderPaths.add(canon);
                                manager.getConfig().setFolderPaths(editFolderPaths);
                                editSongSource = "folder:" + canon;
                                int newY = buildEditSourceRow();
                                if (checkboxList != null) { checkboxList.setY(newY); checkboxList.setHeight(contentBottom - newY - 32); }
                                rebuildEditSongList();
                                System.out.println("[Melodix] Folder tab built, songs=" + (checkboxList != null ? checkboxList.children().size() : -1));
                            }
                        }
                    }
                } catch (Exception ex) { ex.printStackTrace(); }
            });
        addRenderableWidget(plusBtn);
        panelWidgets.add(plusBtn);
        editSourceButtons.add(plusBtn);
        return srcY + 16;
    }

    /**
     * Switches the manager's source only when it differs, then chooses what to show. LIBRARY
     * leaves any custom playlist for the main library, LIKED builds and loads the liked-songs
     * playlist, and PLAYLIST loads the given one, or nothing if it is null. Afterwards the search
     * is cleared and the list is refilled and scrolled to the current song.
     */
    private void onSidebarSelect(SidebarWidget.Kind kind, Playlist playlist) {
        switch (kind) {
            case LIBRARY:
                if (manager.getCurrentSource() != MusicPlayerManager.SongSource.USER) {
                    manager.setCurrentSource(MusicPlayerManager.SongSource.USER);
                }
                if (manager.isUsingCustomPlaylist()) {
                    manager.switchToMainLibrary();
                }
                break;
            case MINECRAFT:
                if (manager.getCurrentSource() != MusicPlayerManager.SongSource.MINECRAFT) {
                    manager.setCurrentSource(MusicPlayerManager.SongSource.MINECRAFT);
                }
                break;
            case LIKED:
                if (manager.getCurrentSource() != MusicPlayerManager.SongSource.USER) {
                    manager.setCurrentSource(MusicPlayerManager.SongSource.USER);
                }
                Playlist liked = manager.buildLikedSongsPlaylist();
                manager.loadCustomPlaylist(liked);
                break;
            case PLAYLIST:
                if (manager.getCurrentSource() != MusicPlayerManager.SongSource.USER) {
                    manager.setCurrentSource(MusicPlayerManager.SongSource.USER);
                }
                if (playlist != null) manager.loadCustomPlaylist(playlist);
                break;
            default: break;
        }
        if (searchBox != null) searchBox.setValue("");
        populateSongList();
        restoreSongListScroll();
    }

    /**
     * Draws each frame in layers: backgrounds, divider handles and bar borders, the now-playing
     * column, then the open panel or the cover header and empty-state text, then the widgets via
     * super, and finally the context menu and speed dropdown so they sit above every widget. Each
     * frame it also pushes state into widgets: sidebar selection, play/pause and repeat labels,
     * shuffle highlight, speed label and visibility, and the song list's top and height.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ColorTheme th = theme();
        boolean isMc = manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT;
        graphics.fill(0, 0, width, height, th.panelBg());
        graphics.fill(0, contentTop, sidebarW, contentBottom, th.titleBarBg());
        // These are the same strips mouseClicked uses to start a drag, so the resize cursor and
        // highlight appear exactly where a press would grab a divider.
        boolean nearSidebar = mouseX >= sidebarW && mouseX <= sidebarW + DRAG_BORDER
                        && mouseY >= contentTop && mouseY <= contentBottom;
        boolean nearHero = mouseX >= heroLeft && mouseX <= heroLeft + DRAG_BORDER
                        && mouseY >= contentTop && mouseY <= contentBottom;
        updateResizeCursor(nearSidebar || nearHero);
        int handleColor = 0x60FFFFFF;
        if (nearSidebar) graphics.fill(sidebarW - 1, contentTop, sidebarW + 1, contentBottom, handleColor);
        if (nearHero) graphics.fill(heroLeft - 1, contentTop, heroLeft + 1, contentBottom, handleColor);
        graphics.fill(sidebarW, contentTop, sidebarW + DRAG_BORDER, contentBottom, 0x10FFFFFF);
        graphics.fill(heroLeft, contentTop, heroLeft + DRAG_BORDER, contentBottom, 0x10FFFFFF);
        graphics.fill(0, 0, width, topBarH, th.titleBarBg());
        graphics.fill(0, topBarH, width, topBarH + 1, th.titleBarBorder());
        int barTop = height - bottomBarH;
        graphics.fill(0, barTop, width, height, th.titleBarBg());
        graphics.fill(0, barTop, width, barTop + 1, th.titleBarBorder());
        graphics.fill(sidebarW, contentTop, sidebarW + 1, contentBottom, th.titleBarBorder());
        graphics.fill(heroLeft - 1, contentTop, heroLeft, contentBottom, th.titleBarBorder());
        renderHero(graphics, th, isMc);
        sidebar.syncSelection();
        // For the Minecraft source the vanilla player is asked whether it is playing; user
        // playback counts as playing when the engine is active and not paused.
        boolean playing = isMc
            ? VanillaMusicPlayer.getInstance().isPlaying()
            : (manager.getEngine().isActive() && !manager.getEngine().isPaused());
        playPauseButton.setMessage(Component.literal(playing ? "⏸" : "▶"));
        repeatButton.setMessage(Component.literal(
            manager.getConfig().getPlaybackMode() == MusicPlayerConfig.PlaybackMode.REPEAT_ONE ? "↻1" : "↻"));
        shuffleButton.setActive(manager.getConfig().getPlaybackMode() == MusicPlayerConfig.PlaybackMode.SHUFFLE);
        // Speed changes go only to the user playback engine, so the button is hidden and its
        // dropdown closed while the Minecraft source is selected.
        speedButton.visible = !isMc;
        if (!isMc) {
            speedButton.setMessage(Component.literal(
                formatSpeed(manager.getConfig().getPlaybackSpeed())));
        } else {
            speedDropdownOpen = false;
        }
        // With a panel open the folder setup controls are hidden, since the panel covers the place
        // where they sit.
        if (panelMode != PanelMode.NONE) {
            if (folderSetupBox != null) folderSetupBox.visible = false;
            if (folderBrowseBtn != null) folderBrowseBtn.visible = false;
            int panelBg = 0xDD000000;
            graphics.fill(middleLeft, contentTop, heroLeft, contentBottom, panelBg);
            String panelTitle = switch (panelMode) {
                case SETTINGS -> "⚙ Settings";
                case PLAYLISTS -> "☰ Playlists";
                case UP_NEXT -> "⋮ Up Next";
                case PLAYLIST_EDIT -> "✎ Edit Playlist";
                default -> "";
            };
            graphics.text(font, panelTitle, middleLeft + 10, contentTop + 4, th.accent(), shadow());
            String backText = "← Back";
            // The Back link is right-aligned in the panel header; mouseClicked computes the same x
            // to hit-test it.
            int backX = middleLeft + middleWidth - font.width(backText) - 10;
            int backColor = mouseX >= backX && mouseX <= backX + font.width(backText)
                         && mouseY >= contentTop + 2 && mouseY <= contentTop + 16 ? th.accent() : th.dimText();
            graphics.text(font, backText, backX, contentTop + 4, backColor, shadow());
            graphics.fill(middleLeft, contentTop + 18, heroLeft, contentTop + 19, th.titleBarBorder());
            // Settings and Up Next rows are drawn here by hand; the playlist panels consist of
            // widgets that super draws.
            switch (panelMode) {
                case SETTINGS -> renderSettingsPanel(graphics, mouseX, mouseY, th);
                case UP_NEXT -> renderUpNextPanel(graphics, mouseX, mouseY, th);
                default -> {}
            }
        } else {
            // Same cover-header test as updateLayout and mouseClicked; the header is 54 px, with a
            // 44 px cover and the playlist name beside it.
            boolean showCover = !isMc && manager.isUsingCustomPlaylist()
                    && manager.getCurrentCustomPlaylist() != null
                    && !"Liked Songs".equals(manager.getCurrentCustomPlaylist().getName());
            int coverHeaderH = 0;
            if (showCover) {
                Playlist pl = manager.getCurrentCustomPlaylist();
                coverHeaderH = 54;
                int coverSize = 44;
                int coverX = middleLeft + 8;
                int coverY = contentTop + 4;
                PlaylistCoverWidget.renderCover(graphics, pl, coverX, coverY, coverSize);
                String pn = pl.getName();
                // A long name is cut so it ends before the column edge, and dots are appended.
                if (font.width(pn) > middleWidth - coverSize - 24) {
                    pn = font.plainSubstrByWidth(pn, middleWidth - coverSize - 28) + "...";
                }
                graphics.text(font, pn, coverX + coverSize + 8, coverY + (coverSize - 8) / 2, th.accent(), shadow());
                graphics.fill(middleLeft, contentTop + coverHeaderH, heroLeft, contentTop + coverHeaderH + 1,
                    th.titleBarBorder());
            }
            // Reset every frame so the list follows the header as it appears or disappears when
            // the current playlist changes.
            songList.setY(contentTop + coverHeaderH);
            songList.setHeight(contentBottom - contentTop - coverHeaderH);
            boolean noFolder = manager.getConfig().getMusicFolderPath().isEmpty();
            boolean emptyList = isMc
                ? manager.getVanillaTracks().isEmpty()
                : manager.getPlaylist().isEmpty();
            // Empty-state text appears only when the source list is empty and no search is typed.
            // The welcome text and the folder controls are only for the user source with no folder
            // set.
            if (emptyList && searchBox.getValue().isEmpty()) {
                if (isMc) {
                    graphics.centeredText(font, "No Minecraft music tracks found",
                        middleLeft + middleWidth / 2, contentTop + 40, th.dimText());
                } else if (noFolder) {
                    graphics.centeredText(font, "Welcome!",
                        middleLeft + middleWidth / 2, contentTop + 26, th.text());
                    graphics.centeredText(font, "Set your music folder to get started:",
                        middleLeft + middleWidth / 2, contentTop + 38, th.text());
                    if (folderSetupBox != null) { folderSetupBox.visible = true; folderSetupBox.setY(contentTop + 50); }
                    if (folderBrowseBtn != null) { folderBrowseBtn.visible = true; folderBrowseBtn.setY(contentTop + 50); }
                } else {
                    graphics.centeredText(font, "No MP3/WAV files found in folder",
                        middleLeft + middleWidth / 2, contentTop + 40, th.dimText());
                }
            } else {
                if (folderSetupBox != null) folderSetupBox.visible = false;
                if (folderBrowseBtn != null) folderBrowseBtn.visible = false;
            }
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (ctxMenuActive) renderContextMenu(graphics, mouseX, mouseY);
        if (speedDropdownOpen) renderSpeedDropdown(graphics);
    }

    /**
     * Draws the settings rows from buildSettingsList inside a clip band from contentTop + 26 to
     * contentBottom - 10, offset by settingsScrollY. A one-element row is an 18 px category
     * header; a four-element row is id, label, type and value in 22 px, and each row is followed
     * by a 1 px gap. mouseClicked repeats this geometry, so heights or offsets changed here must
     * change there too.
     */
    private void renderSettingsPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, ColorTheme th) {
        int x = middleLeft + 10;
        int y = contentTop + 26;
        int w = middleWidth - 20;
        int itemH = 22;
        int catH = 18;
        int gap = 1;
        int clipTop = y;
        int clipBottom = contentBottom - 10;
        int visH = clipBottom - clipTop;

        List<Object[]> settings = buildSettingsList();
        if (settings.isEmpty()) {
            graphics.centeredText(font, "No settings match", x + w / 2, y + 20, th.dimText());
            return;
        }

        int totalH = 0;
        for (Object[] s : settings) totalH += (s.length == 1 ? catH : itemH) + gap;
        int maxScroll = Math.max(0, totalH - visH);
        // Scroll is clamped here, once per frame, to between -maxScroll and 0; with 600 px of rows
        // in a 300 px band it can go down to -300.
        settingsScrollY = Math.max(-maxScroll, Math.min(0, settingsScrollY));

        // The thumb's length is the visible share of the track, at least 8 px, and its position
        // follows how far the list is scrolled. With visH 300 and totalH 600 the thumb is 150 px,
        // and at scroll -150 it starts 75 px below clipTop.
        if (totalH > visH) {
            float thumbRatio = (float) visH / totalH;
            int thumbH = Math.max(8, (int) (visH * thumbRatio));
            float scrollFrac = (float) -settingsScrollY / (totalH - visH);
            int sbX = heroLeft - 8;
            int thumbY = clipTop + (int) (scrollFrac * (visH - thumbH));
            graphics.fill(sbX, clipTop, sbX + 4, clipBottom, 0x40000000);
            graphics.fill(sbX, thumbY, sbX + 4, thumbY + thumbH, 0x80808080);
        }

        int renderY = y + settingsScrollY;
        for (Object[] s : settings) {
            if (s.length == 1) {
                int sy = renderY;
                renderY += catH + gap;
                // Rows wholly outside the clip band are skipped but still advance renderY, so
                // later rows keep their positions.
                if (sy + catH < clipTop || sy > clipBottom) continue;
                graphics.text(font, (String) s[0], x + 4, sy + 3, th.accent(), shadow());
                graphics.fill(x, sy + catH, x + w, sy + catH + 1, th.titleBarBorder());
                continue;
            }
            String id = (String) s[0];
            String label = (String) s[1];
            String type = (String) s[2];
            String value = (String) s[3];
            int sy = renderY;
            renderY += itemH + gap;
            if (sy + itemH < clipTop || sy > clipBottom) continue;
            boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= sy && mouseY <= sy + itemH;
            graphics.fill(x, sy, x + w, sy + itemH, hovered ? th.listHover() : th.listBg());
            graphics.text(font, label, x + 4, sy + 6, th.text(), shadow());
            // A slider value is either a percent such as 50% or fill|text such as 50|2750ms: the
            // number before the bar sets the fill and the part after it is shown. The fill is that
            // percent of the 64 px bar, so 50 fills 32 px, and the knob is centered on the end of
            // the fill.
            if (type.equals("slider")) {
                int barX = x + w - 70;
                int barW = 64;
                int barY = sy + 8;
                int barH = 6;
                String displayVal = value;
                String fillStr = value;
                if (value.contains("|")) {
                    String[] parts = value.split("\\|", 2);
                    fillStr = parts[0];
                    displayVal = parts[1];
                }
                int fillW = 0;
                // An unparsable fill leaves the bar empty rather than failing the frame.
                try { fillW = Math.round(Integer.parseInt(fillStr.replace("%", "")) * barW / 100.0f); } catch (Exception ignored) {}
                graphics.fill(barX, barY, barX + barW, barY + barH, 0xFF444444);
                if (fillW > 0) graphics.fill(barX, barY, barX + fillW, barY + barH, th.accent());
                int pctX = barX - font.width(displayVal) - 6;
                graphics.text(font, displayVal, pctX, sy + 6, th.text(), shadow());
                int knobX = barX + fillW;
                int knobW = 8;
                graphics.fill(knobX - knobW / 2, barY - 2, knobX + knobW / 2 + 1, barY + barH + 2, th.accent());
                graphics.fill(knobX - knobW / 2 + 1, barY - 1, knobX + knobW / 2, barY + barH + 1, th.panelBg());
            } else if (type.equals("folder")) {
                String display = value;
                int maxValW = Math.min(w - font.width(label) - 20, 100);
                if (font.width(display) > maxValW) display = font.plainSubstrByWidth(display, maxValW - 4) + "...";
                graphics.text(font, display, x + w - font.width(display) - 6, sy + 6, th.dimText(), shadow());
            } else {
                int valColor = type.equals("toggle") ? (value.equals("ON") ? th.accent() : th.dimText()) : th.text();
                String display = value;
                int maxValW = Math.min(w - font.width(label) - 20, 120);
                if (font.width(display) > maxValW) display = font.plainSubstrByWidth(display, maxValW - 4) + "...";
                graphics.text(font, display, x + w - font.width(display) - 6, sy + 6, valColor, shadow());
            }
        }

        // A second pass finds the row under the mouse, using the same positions as the drawing
        // pass. The hover timer restarts whenever that row changes and clears when the mouse
        // leaves every row. The description shows after the same row has been hovered for more
        // than 1000 ms.
        Map<String, String> desc = settingDescriptions();
        String currentHover = null;
        int cursorRy = y + settingsScrollY;
        for (Object[] s : settings) {
            if (s.length == 1) { cursorRy += catH + gap; continue; }
            String id = (String) s[0];
            int sy = cursorRy;
            cursorRy += itemH + gap;
            if (sy + itemH < clipTop || sy > clipBottom) continue;
            if (mouseX >= x && mouseX <= x + w && mouseY >= sy && mouseY <= sy + itemH) {
                currentHover = id;
                break;
            }
        }
        if (currentHover == null) {
            hoveredSettingId = null;
            hoverStartTime = 0;
        } else if (!currentHover.equals(hoveredSettingId)) {
            hoveredSettingId = currentHover;
            hoverStartTime = System.currentTimeMillis();
        }
        if (hoveredSettingId != null && System.currentTimeMillis() - hoverStartTime > 1000) {
            String tip = desc.get(hoveredSettingId);
            if (tip != null) {
                int tipW = font.width(tip);
                int tipH = 10;
                // The tip is kept within the row width and flips above the cursor when it would
                // reach the bottom of the clip band.
                int tipX = Math.min(mouseX + 12, x + w - tipW - 6);
                int tipY = mouseY + 12;
                if (tipX < x + 4) tipX = x + 4;
                if (tipY + tipH + 4 > clipBottom) tipY = mouseY - tipH - 8;
                graphics.fill(tipX - 2, tipY - 2, tipX + tipW + 4, tipY + tipH + 4, 0xCC000000);
                graphics.text(font, tip, tipX + 1, tipY + 1, 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * Tooltip text keyed by setting id; an id without an entry gets no tooltip. The map is rebuilt
     * on each call, which happens once per frame while settings are shown.
     */
    private static Map<String, String> settingDescriptions() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("volume", "Overall playback volume level");
        m.put("masterVolume", "Master volume (affects all sounds including Minecraft)");
        m.put("playbackMode", "Playback order: sequential, shuffle, repeat all, repeat one");
        m.put("playbackSpeed", "Playback speed multiplier (0.5× to 2×)");
        m.put("stopWhenUnfocused", "Pause playback when Minecraft isn't the active window");
        m.put("pauseOnOpen", "Pause the game in single-player when the music player is open");
        m.put("pauseOnPauseScreen", "Pause music when the game pause screen is open");
        m.put("newUiEnabled", "Use the redesigned UI layout");
        m.put("nowPlayingStyle", "How the now-playing info is displayed");
        m.put("showNowPlayingToast", "Show a toast notification when a new song starts");
        m.put("miniPlayerEnabled", "Show the mini player overlay in-game");
        m.put("songEntryHeight", "Height of each song row in the list (0 = auto)");
        m.put("themeSelector", "Change the color theme");
        m.put("fadeOnPause", "Gradually fade out when pausing");
        m.put("eqEnabled", "Enable 5-band equalizer with preamp");
        m.put("preamp", "Pre-amplification gain for the equalizer");
        m.put("eqBand0", "60 Hz bass shelf equalizer band");
        m.put("eqBand1", "230 Hz low-mid equalizer band");
        m.put("eqBand2", "910 Hz mid equalizer band");
        m.put("eqBand3", "3.6 kHz high-mid equalizer band");
        m.put("eqBand4", "14 kHz treble shelf equalizer band");
        m.put("reverbEnabled", "Add reverb effect to audio");
        m.put("visualizerEnabled", "Show audio visualizer bars");
        m.put("miniVisualizerEnabled", "Show small EQ bars on the mini player");
        m.put("miniPlayerStyle", "Mini player size: Big (album art + controls) or Compact (controls only)");
        m.put("duckOnDamage", "Temporarily lower volume when taking damage");
        m.put("duckVolume", "Volume level during damage ducking");
        m.put("duckDuration", "How long the volume stays lowered after damage");
        m.put("customVolumeLevel", "Volume level set by the custom volume keybind");
        m.put("fadeDuration", "Duration of the fade-on-pause effect");
        m.put("reverbMix", "Wet/dry mix for the reverb effect");
        m.put("musicFolder", "Set the folder containing your MP3/WAV files");
        m.put("queuePersistence", "Save the current queue (song, position) across game restarts");
        m.put("debugLogs", "Enable verbose debug logging");
        m.put("listeningTime", "View your listening statistics");
        m.put("rememberResizing", "Save panel layout between sessions");
        m.put("resetLayout", "Reset panel widths to defaults");
        return m;
    }

    /**
     * Builds the rows that the settings panel draws and clicks, grouped under one-element category
     * headers. Each item is an id, a label, a control type (slider, cycle, toggle, folder or
     * action) and a display value. With a filter, an item stays when its label or value contains
     * the filter text, ignoring case, and a header appears only if at least one of its items
     * matches.
     */
    private List<Object[]> buildSettingsList() {
        List<Object[]> list = new ArrayList<>();
        com.pelnotra.config.MusicPlayerConfig c = manager.getConfig();
        boolean isMc = manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT;
        String filter = settingsFilter.toLowerCase().trim();
        boolean hasFilter = !filter.isEmpty();
        java.util.function.Predicate<Object[]> match = item ->
            !hasFilter || ((String) item[1]).toLowerCase().contains(filter) ||
            ((String) item[3]).toLowerCase().contains(filter);

        // Playback category
        List<Object[]> pb = new ArrayList<>();
        pb.add(new Object[]{"volume", "Volume", "slider", Math.round(c.getVolume() * 100) + "%"});
        pb.add(new Object[]{"masterVolume", "Master Vol.", "slider", Math.round(c.getMasterVolume() * 100) + "%"});
        pb.add(new Object[]{"playbackMode", "Mode", "cycle", c.getPlaybackMode().name()});
        // Speed is listed only for the user source, matching the hidden speed button.
        if (!isMc) pb.add(new Object[]{"playbackSpeed", "Speed", "cycle", formatSpeed(c.getPlaybackSpeed())});
        pb.add(new Object[]{"stopWhenUnfocused", "Unfocused", "toggle", c.isStopWhenUnfocused() ? "ON" : "OFF"});
        pb.add(new Object[]{"pauseOnOpen", "Pause SP", "toggle", c.isPauseOnOpen() ? "ON" : "OFF"});
        pb.add(new Object[]{"pauseOnPauseScreen", "Pause Screen", "toggle", c.isPauseOnPauseScreen() ? "ON" : "OFF"});
        pb.add(new Object[]{"newUiEnabled", "New UI", "toggle", c.isNewUiEnabled() ? "ON" : "OFF"});
        if (!hasFilter || pb.stream().anyMatch(match)) {
            list.add(new Object[]{"Playback"});
            for (Object[] item : pb) { if (!hasFilter || match.test(item)) list.add(item); }
        }

        // Volume Control category
        List<Object[]> vc = new ArrayList<>();
        vc.add(new Object[]{"duckOnDamage", "Duck on Hit", "toggle", c.isDuckOnDamage() ? "ON" : "OFF"});
        vc.add(new Object[]{"duckVolume", "Duck Level", "slider", Math.round(c.getDuckVolume() * 100) + "%"});
        // Duck time maps 500 to 5000 ms onto 0 to 100 for the fill: 2750 ms gives (2750 - 500) /
        // 4500 * 100 = 50, shown as 50|2750ms. handleSettingSliderClick applies the reverse.
        int dn = Math.round(((float)c.getDuckDurationMs() - 500) / 4500 * 100);
        vc.add(new Object[]{"duckDuration", "Duck Time", "slider", dn + "|" + c.getDuckDurationMs() + "ms"});
        vc.add(new Object[]{"customVolumeLevel", "Keybind Vol.", "slider", Math.round(c.getCustomVolumeKeybindLevel() * 100) + "%"});
        if (!hasFilter || vc.stream().anyMatch(match)) {
            list.add(new Object[]{"Volume Control"});
            for (Object[] item : vc) { if (!hasFilter || match.test(item)) list.add(item); }
        }

        // Display category
        List<Object[]> dp = new ArrayList<>();
        dp.add(new Object[]{"nowPlayingStyle", "Now Playing", "cycle", c.getNowPlayingStyle().name()});
        dp.add(new Object[]{"showNowPlayingToast", "Toast", "toggle", c.isShowNowPlayingToast() ? "ON" : "OFF"});
        int eh = c.getSongEntryHeight();
        if (eh > 0) {
            // Row height maps 0 to 36 px onto the bar, so 18 px gives 50|18px; zero shows Auto
            // with an empty bar.
            dp.add(new Object[]{"songEntryHeight", "Row Height", "slider", Math.round(eh / 36f * 100) + "|" + eh + "px"});
        } else {
            dp.add(new Object[]{"songEntryHeight", "Row Height", "slider", "0|Auto"});
        }
        dp.add(new Object[]{"miniPlayerEnabled", "Mini Player", "toggle", c.isMiniPlayerEnabled() ? "ON" : "OFF"});
        dp.add(new Object[]{"miniPlayerStyle", "MP Style", "cycle", c.getMiniPlayerStyle() == com.pelnotra.config.MusicPlayerConfig.MiniPlayerStyle.BIG ? "Big" : "Compact"});
        dp.add(new Object[]{"themeSelector", "Theme", "cycle", ColorTheme.get(c.getThemeId()).name()});
        if (!hasFilter || dp.stream().anyMatch(match)) {
            list.add(new Object[]{"Display"});
            for (Object[] item : dp) { if (!hasFilter || match.test(item)) list.add(item); }
        }

        // Audio category
        List<Object[]> ad = new ArrayList<>();
        ad.add(new Object[]{"fadeOnPause", "Fade on Pause", "toggle", c.isFadeOnPause() ? "ON" : "OFF"});
        // Fade time maps 200 to 2000 ms onto the bar: 1100 ms gives (1100 - 200) / 1800 * 100 =
        // 50.
        int fn = Math.round(((float)c.getFadeDurationMs() - 200) / 1800 * 100);
        ad.add(new Object[]{"fadeDuration", "Fade Time", "slider", fn + "|" + c.getFadeDurationMs() + "ms"});
        ad.add(new Object[]{"eqEnabled", "Equalizer", "toggle", c.isEqEnabled() ? "ON" : "OFF"});
        // EQ rows are listed only while the equalizer is on. A preamp of 0 to 2 shows as 0% to
        // 100%, so 1.0 gives 50%. Band gains from -12 to +12 map to 0% to 100%, so a flat band of
        // 0 shows 50%.
        if (c.isEqEnabled()) {
            float[] gains = c.getEqGains();
            ad.add(new Object[]{"preamp", "Preamp", "slider", Math.round(c.getPreamp() * 50) + "%"});
            ad.add(new Object[]{"eqBand0", "Bass (60Hz)", "slider", Math.round((gains[0]+12) / 24 * 100) + "%"});
            ad.add(new Object[]{"eqBand1", "Low Mid (230Hz)", "slider", Math.round((gains[1]+12) / 24 * 100) + "%"});
            ad.add(new Object[]{"eqBand2", "Mid (910Hz)", "slider", Math.round((gains[2]+12) / 24 * 100) + "%"});
            ad.add(new Object[]{"eqBand3", "High Mid (3.6kHz)", "slider", Math.round((gains[3]+12) / 24 * 100) + "%"});
            ad.add(new Object[]{"eqBand4", "Treble (14kHz)", "slider", Math.round((gains[4]+12) / 24 * 100) + "%"});
        }
        ad.add(new Object[]{"reverbEnabled", "Reverb", "toggle", c.isReverbEnabled() ? "ON" : "OFF"});
        ad.add(new Object[]{"reverbMix", "Reverb Mix", "slider", Math.round(c.getReverbWet() * 100) + "%"});
        if (!hasFilter || ad.stream().anyMatch(match)) {
            list.add(new Object[]{"Audio"});
            for (Object[] item : ad) { if (!hasFilter || match.test(item)) list.add(item); }
        }

        // Visualizer category
        List<Object[]> vs = new ArrayList<>();
        vs.add(new Object[]{"visualizerEnabled", "Visualizer", "toggle", c.isVisualizerEnabled() ? "ON" : "OFF"});
        vs.add(new Object[]{"miniVisualizerEnabled", "Track EQ", "toggle", c.isMiniVisualizerEnabled() ? "ON" : "OFF"});
        if (!hasFilter || vs.stream().anyMatch(match)) {
            list.add(new Object[]{"Visualizer"});
            for (Object[] item : vs) { if (!hasFilter || match.test(item)) list.add(item); }
        }

        // Layout category
        if (c.isNewUiEnabled()) {
            List<Object[]> ly = new ArrayList<>();
            ly.add(new Object[]{"rememberResizing", "Remember Resizing", "toggle", c.isRememberResizing() ? "ON" : "OFF"});
            ly.add(new Object[]{"resetLayout", "Reset Layout", "action", "Reset →"});
            if (!hasFilter || ly.stream().anyMatch(match)) {
                list.add(new Object[]{"Layout"});
                for (Object[] item : ly) { if (!hasFilter || match.test(item)) list.add(item); }
            }
        }

        // Other category
        List<Object[]> ot = new ArrayList<>();
        // An empty folder path is shown as (not set), and the filter also matches against that
        // text.
        ot.add(new Object[]{"musicFolder", "Music Folder", "folder", c.getMusicFolderPath().isEmpty() ? "(not set)" : c.getMusicFolderPath()});
        ot.add(new Object[]{"queuePersistence", "Save Queue", "toggle", c.isQueuePersistence() ? "ON" : "OFF"});
        ot.add(new Object[]{"debugLogs", "Debug Logs", "toggle", c.isDebugLogsEnabled() ? "ON" : "OFF"});
        ot.add(new Object[]{"listeningTime", "Listening Stats", "action", "Open →"});
        if (!hasFilter || ot.stream().anyMatch(match)) {
            list.add(new Object[]{"Other"});
            for (Object[] item : ot) { if (!hasFilter || match.test(item)) list.add(item); }
        }

        return list;
    }

    /**
     * Handles a click on a non-slider row: toggles flip, cycles step to their next value, and
     * actions run. Ids with no case here are ignored.
     */
    private void handleSettingClick(String id) {
        com.pelnotra.config.MusicPlayerConfig c = manager.getConfig();
        switch (id) {
            case "volume" -> c.setVolume(Math.min(1f, c.getVolume() + 0.1f));
            case "masterVolume" -> c.setMasterVolume(Math.min(1f, c.getMasterVolume() + 0.1f));
            // Enum cycles wrap, so the last value is followed by the first.
            case "playbackMode" -> {
                var vals = MusicPlayerConfig.PlaybackMode.values();
                c.setPlaybackMode(vals[(c.getPlaybackMode().ordinal() + 1) % vals.length]);
            }
            case "playbackSpeed" -> {
                float cur = c.getPlaybackSpeed();
                // A speed within 0.01 of a preset moves to the next preset, wrapping from 2.0 to
                // 0.5; any other speed is treated as 1.0 and becomes 1.25. The new speed is also
                // sent to the engine right away.
                int idx = 2;
                for (int i = 0; i < SPEED_PRESETS.length; i++) {
                    if (Math.abs(cur - SPEED_PRESETS[i]) < 0.01f) { idx = i; break; }
                }
                c.setPlaybackSpeed(SPEED_PRESETS[(idx + 1) % SPEED_PRESETS.length]);
                manager.getEngine().setPlaybackSpeed(c.getPlaybackSpeed());
            }
            case "stopWhenUnfocused" -> c.setStopWhenUnfocused(!c.isStopWhenUnfocused());
            case "pauseOnOpen" -> c.setPauseOnOpen(!c.isPauseOnOpen());
            case "pauseOnPauseScreen" -> c.setPauseOnPauseScreen(!c.isPauseOnPauseScreen());
            case "newUiEnabled" -> c.setNewUiEnabled(!c.isNewUiEnabled());
            case "showNowPlayingToast" -> c.setShowNowPlayingToast(!c.isShowNowPlayingToast());
            case "fadeOnPause" -> c.setFadeOnPause(!c.isFadeOnPause());
            case "eqEnabled" -> c.setEqEnabled(!c.isEqEnabled());
            case "reverbEnabled" -> c.setReverbEnabled(!c.isReverbEnabled());
            case "visualizerEnabled" -> c.setVisualizerEnabled(!c.isVisualizerEnabled());
            case "miniVisualizerEnabled" -> c.setMiniVisualizerEnabled(!c.isMiniVisualizerEnabled());
            case "miniPlayerEnabled" -> c.setMiniPlayerEnabled(!c.isMiniPlayerEnabled());
            case "duckOnDamage" -> c.setDuckOnDamage(!c.isDuckOnDamage());
            case "debugLogs" -> c.setDebugLogsEnabled(!c.isDebugLogsEnabled());
            case "queuePersistence" -> c.setQueuePersistence(!c.isQueuePersistence());
            case "miniPlayerStyle" -> c.setMiniPlayerStyle(c.getMiniPlayerStyle() == com.pelnotra.config.MusicPlayerConfig.MiniPlayerStyle.BIG ? com.pelnotra.config.MusicPlayerConfig.MiniPlayerStyle.COMPACT : com.pelnotra.config.MusicPlayerConfig.MiniPlayerStyle.BIG);
            case "nowPlayingStyle" -> {
                var vals = MusicPlayerConfig.NowPlayingStyle.values();
                c.setNowPlayingStyle(vals[(c.getNowPlayingStyle().ordinal() + 1) % vals.length]);
            }
            case "themeSelector" -> {
                // Themes cycle in the key order of ColorTheme.all(). An id missing from that map
                // counts as index 0, so the theme moves to the second key.
                String[] themes = ColorTheme.all().keySet().toArray(new String[0]);
                String cur = c.getThemeId();
                int idx = 0;
                for (int i = 0; i < themes.length; i++) { if (themes[i].equals(cur)) { idx = i; break; } }
                c.setThemeId(themes[(idx + 1) % themes.length]);
            }
            // A chosen folder is saved, the library is reloaded, and the list is refilled with the
            // search cleared.
            case "musicFolder" -> {
                String initial = c.getMusicFolderPath();
                if (initial.isEmpty()) initial = System.getProperty("user.home");
                String result = TinyFileDialogs.tinyfd_selectFolderDialog("Select music folder", initial);
                if (result != null && !result.isEmpty()) {
                    c.setMusicFolderPath(result);
                    manager.reloadLibraryFromDisk();
                    refreshSongList();
                }
            }
            // Closes the panel before opening the stats screen, which is passed this screen.
            case "listeningTime" -> {
                setPanelMode(PanelMode.NONE);
                minecraft.gui.setScreen(new ListeningStatsScreen(this));
            }
            case "rememberResizing" -> c.setRememberResizing(!c.isRememberResizing());
            // Resets the saved widths in the config. The live widths go back to the init defaults
            // only while remembering is on; otherwise this screen keeps its current widths.
            case "resetLayout" -> {
                c.resetLayout();
                if (c.isRememberResizing()) {
                    // The defaults init uses, scaled below 960 px width.
                    float guiScale = Math.min(1.0f, width / 960f);
                    sidebarW = Math.max((int)(140 * guiScale), Math.min((int)(190 * guiScale), width * 14 / 100));
                    heroW = Math.max((int)(200 * guiScale), Math.min((int)(280 * guiScale), width * 26 / 100));
                    updateLayout();
                }
            }
            default -> {}
        }
    }

    /**
     * Turns the mouse x into a fraction of the 64 px bar that ends 6 px in from the row's right
     * edge, clamps it to 0..1, and writes it to the setting. With x 151 and w 549 the bar starts
     * at 630, so a mouse at 662 gives 0.5. It runs on the press and on every drag, so values
     * update continuously.
     */
    private void handleSettingSliderClick(String id, double mouseX, int settingX, int settingWidth) {
        com.pelnotra.config.MusicPlayerConfig c = manager.getConfig();
        int barX = settingX + settingWidth - 70;
        int barW = 64;
        float pct = (float)(mouseX - barX) / barW;
        pct = Math.max(0f, Math.min(1f, pct));
        switch (id) {
            case "volume" -> {
                c.setVolume(pct);
                // Volume also goes to the engine at once and flashes the HUD volume indicator;
                // master volume is only saved and shown in the indicator.
                manager.getEngine().setVolume(pct);
                com.pelnotra.hud.MiniPlayerHud.showVolumeIndicator(pct);
            }
            case "masterVolume" -> {
                c.setMasterVolume(pct);
                com.pelnotra.hud.MiniPlayerHud.showVolumeIndicator(pct);
            }
            case "duckVolume" -> c.setDuckVolume(pct);
            // These are the reverse of the display mappings in buildSettingsList: 0.5 gives 2750
            // ms duck time, 18 px rows, 1100 ms fade, preamp 1.0 and a band gain of 0.
            case "duckDuration" -> c.setDuckDurationMs(500 + Math.round(pct * 4500));
            case "customVolumeLevel" -> c.setCustomVolumeKeybindLevel(pct);
            case "songEntryHeight" -> c.setSongEntryHeight(Math.round(pct * 36));
            case "fadeDuration" -> c.setFadeDurationMs(200 + Math.round(pct * 1800));
            case "reverbMix" -> c.setReverbWet(pct);
            // Equalizer values are pushed to the DSP right after each one is saved.
            case "preamp" -> { c.setPreamp(pct * 2f); AudioDSP.updateFromConfig(); }
            case "eqBand0" -> { float gain = pct * 24f - 12f; c.setEqBand(0, gain); AudioDSP.updateFromConfig(); }
            case "eqBand1" -> { float gain = pct * 24f - 12f; c.setEqBand(1, gain); AudioDSP.updateFromConfig(); }
            case "eqBand2" -> { float gain = pct * 24f - 12f; c.setEqBand(2, gain); AudioDSP.updateFromConfig(); }
            case "eqBand3" -> { float gain = pct * 24f - 12f; c.setEqBand(3, gain); AudioDSP.updateFromConfig(); }
            case "eqBand4" -> { float gain = pct * 24f - 12f; c.setEqBand(4, gain); AudioDSP.updateFromConfig(); }
            default -> {}
        }
    }

    /**
     * Lists at most the next 20 queued songs as 28 px rows with 2 px gaps, numbered +1, +2 and so
     * on. There is no scrolling, and rows below the clip band are not drawn. mouseClicked uses the
     * same row positions to play a clicked entry.
     */
    private void renderUpNextPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, ColorTheme th) {
        int x = middleLeft + 10;
        int y = contentTop + 26;
        int w = middleWidth - 20;
        List<SongInfo> queue = manager.getUpNextQueue(20);
        if (queue.isEmpty()) {
            graphics.centeredText(font, "End of playlist", x + w / 2, y + 20, th.dimText());
            return;
        }
        int itemH = 28;
        int gap = 2;
        int clipTop = y;
        int clipBottom = contentBottom - 10;
        for (int i = 0; i < queue.size(); i++) {
            int sy = y + i * (itemH + gap);
            if (sy + itemH < clipTop || sy > clipBottom) continue;
            SongInfo song = queue.get(i);
            boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= sy && mouseY <= sy + itemH;
            graphics.fill(x, sy, x + w, sy + itemH, hovered ? th.listHover() : th.listBg());
            String posStr = "+" + (i + 1);
            graphics.text(font, posStr, x + 4, sy + 6, th.dimText(), shadow());
            int posW = font.width(posStr);
            String title = song.getTitle();
            int maxTW = w - posW - 16;
            if (font.width(title) > maxTW) title = font.plainSubstrByWidth(title, maxTW - 4) + "...";
            graphics.text(font, title, x + posW + 12, sy + 3, th.text(), shadow());
            String artist = song.getArtist();
            // A song without an artist shows only its title.
            if (artist != null) {
                graphics.text(font, artist, x + posW + 12, sy + 15, th.dimText(), shadow());
            }
        }
    }

    /**
     * Draws the now-playing column: a centered square of album art with the title and artist, or
     * artist and album, below it. With no active song it shows a message and hides the art button.
     * Art is chosen in order: the built-in cover for a Minecraft track, then custom art if the art
     * manager has any, then the default image.
     */
    private void renderHero(GuiGraphicsExtractor graphics, ColorTheme th, boolean isMc) {
        int pad = 12;
        // With heroW 249 the art is min(225, 160) = 160 px; below 88 px of column width the 64 px
        // floor applies.
        int artSize = Math.min(heroW - pad * 2, 160);
        artSize = Math.max(artSize, 64);
        int artX = heroLeft + (heroW - artSize) / 2;
        int artY = contentTop + pad;
        // A song counts as active while playing or paused, so a stopped current song shows the
        // empty state.
        boolean songActive = isMc
            ? (VanillaMusicPlayer.getInstance().getCurrentTrack() != null &&
               (VanillaMusicPlayer.getInstance().isPlaying() || VanillaMusicPlayer.getInstance().isPaused()))
            : (manager.getCurrentSong() != null &&
               (manager.getEngine().isActive() || manager.getEngine().isPaused()));
        if (!songActive) {
            assignArtButton.visible = false;
            graphics.centeredText(font, "No song playing",
                heroLeft + heroW / 2, artY + artSize / 2, th.dimText());
            return;
        }
        boolean hasCustomArt = AlbumArtManager.getInstance().hasArt();
        Identifier artId = null;
        if (isMc) {
            VanillaTrack vt = VanillaMusicPlayer.getInstance().getCurrentTrack();
            if (vt != null) artId = AlbumArtManager.getBuiltInArt(vt.coverKey());
        }
        if (artId == null && hasCustomArt) artId = AlbumArtManager.ALBUM_ART_ID;
        if (artId == null) artId = AlbumArtManager.DEFAULT_ALBUM_ART;
        graphics.fill(artX - 1, artY - 1, artX + artSize + 1, artY + artSize + 1, th.panelBorder());
        graphics.blit(artId, artX, artY, artX + artSize, artY + artSize, 0f, 1f, 0f, 1f);
        // The art button is laid exactly over the art, so clicking the art picks a PNG; it is
        // visible only for user songs without custom art.
        assignArtButton.setX(artX);
        assignArtButton.setY(artY);
        assignArtButton.setWidth(artSize);
        assignArtButton.setHeight(artSize);
        assignArtButton.visible = !hasCustomArt && !isMc;
        int textX = heroLeft + pad;
        int maxTextWidth = heroW - pad * 2;
        int textY = artY + artSize + 8;
        if (isMc) {
            VanillaTrack vt = VanillaMusicPlayer.getInstance().getCurrentTrack();
            if (vt != null) {
                String title = vt.title();
                // Each pass drops four characters and adds three dots, a net cut of one character,
                // until the text fits or is down to three characters; ABCDEFGH becomes ABCD... and
                // then ABC... .
                while (font.width(title) > maxTextWidth && title.length() > 3)
                    title = title.substring(0, title.length() - 4) + "...";
                graphics.text(font, title, textX, textY, th.accent(), shadow());
                String info = vt.artist() + " — " + vt.album();
                while (font.width(info) > maxTextWidth && info.length() > 3)
                    info = info.substring(0, info.length() - 4) + "...";
                graphics.text(font, info, textX, textY + 11, th.dimText(), shadow());
            }
        } else {
            SongInfo song = manager.getCurrentSong();
            if (song != null) {
                String title = song.getTitle();
                while (font.width(title) > maxTextWidth && title.length() > 3)
                    title = title.substring(0, title.length() - 4) + "...";
                graphics.text(font, title, textX, textY, th.accent(), shadow());
                String info = song.getArtist();
                while (font.width(info) > maxTextWidth && info.length() > 3)
                    info = info.substring(0, info.length() - 4) + "...";
                graphics.text(font, info, textX, textY + 11, th.dimText(), shadow());
            }
        }
    }

    /**
     * Refills the list after the library changes and clears both the search text and the list's
     * own filter, so every song is visible again.
     */
    public void refreshSongList() {
        if (songList != null) {
            searchBox.setValue("");
            populateSongList();
            songList.setFilter("");
        }
    }

    /**
     * Works only for a current user-source song. The chosen file goes to the art manager, which
     * renderHero reads on the next frame.
     */
    private void assignAlbumArt() {
        String initialDir = manager.getConfig().getMusicFolderPath();
        if (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT) return;
        SongInfo song = manager.getCurrentSong();
        if (song == null) return;
        String result = TinyFileDialogs.tinyfd_openFileDialog("Select album art PNG",
            initialDir, (PointerBuffer) null, null, false);
        if (result != null && !result.isEmpty()) {
            AlbumArtManager.getInstance().loadManualArt(new java.io.File(result));
        }
    }

    /**
     * Scrolls to the playing entry. For user songs this is skipped while a search is typed, since
     * the manager's index refers to the full playlist rather than to the filtered rows.
     */
    private void restoreSongListScroll() {
        if (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT) {
            int vidx = manager.getVanillaIndex();
            if (vidx >= 0) songList.scrollToIndex(vidx);
        } else {
            int idx = manager.getCurrentIndex();
            if (idx >= 0 && searchBox.getValue().isEmpty()) {
                songList.scrollToIndex(idx);
            }
        }
    }

    /**
     * Fills the list from the current source. Minecraft tracks are split into Music Discs and
     * Soundtracks groups, discs first, with empty groups left out; user songs come from the
     * manager's current playlist as a flat list.
     */
    private void populateSongList() {
        if (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT) {
            java.util.List<VanillaTrack> tracks = manager.getVanillaTracks();
            java.util.Map<String, java.util.List<SongInfo>> categories = new java.util.LinkedHashMap<>();
            java.util.List<SongInfo> discs = new java.util.ArrayList<>();
            java.util.List<SongInfo> soundtracks = new java.util.ArrayList<>();
            for (VanillaTrack vt : tracks) {
                // Each vanilla track is wrapped with its id in the path slot.
                SongInfo si = new SongInfo(vt.title(), vt.artist(), vt.id(), SongInfo.SourceType.VANILLA);
                if (vt.trackSource() == PlayableTrack.TrackSource.VANILLA_DISC) discs.add(si);
                else soundtracks.add(si);
            }
            if (!discs.isEmpty()) categories.put("Music Discs", discs);
            if (!soundtracks.isEmpty()) categories.put("Soundtracks", soundtracks);
            songList.setSongsGrouped(categories);
        } else {
            songList.setSongs(manager.getPlaylist());
        }
    }

    /**
     * Opens below the button when all presets fit above the screen bottom, otherwise above it.
     * With the button at y 506, 20 px tall, and a screen height of 540, the list would end at 612
     * below the button, so it starts at 506 - 84 - 2 = 420 instead.
     */
    private int speedDropdownTop() {
        int below = speedButton.getY() + speedButton.getHeight() + 2;
        int dropdownH = SPEED_PRESETS.length * 14;
        if (below + dropdownH <= height) return below;
        return speedButton.getY() - dropdownH - 2;
    }

    private void renderSpeedDropdown(GuiGraphicsExtractor graphics) {
        int dropdownLeft = speedButton.getX();
        int dropdownTop = speedDropdownTop();
        int dropdownWidth = speedButton.getWidth();
        int optionH = 14;
        int dropdownH = SPEED_PRESETS.length * optionH;
        ColorTheme th = theme();
        graphics.fill(dropdownLeft - 1, dropdownTop - 1,
                      dropdownLeft + dropdownWidth + 1, dropdownTop + dropdownH + 1,
                      th.titleBarBorder());
        graphics.fill(dropdownLeft, dropdownTop,
                      dropdownLeft + dropdownWidth, dropdownTop + dropdownH, th.panelBg());
        for (int i = 0; i < SPEED_PRESETS.length; i++) {
            int optY = dropdownTop + i * optionH;
            // Highlights the preset equal to the configured speed, and only on an exact match.
            int bg = SPEED_PRESETS[i] == manager.getConfig().getPlaybackSpeed()
                     ? 0x6000AA00 : 0x30000000;
            graphics.fill(dropdownLeft, optY, dropdownLeft + dropdownWidth, optY + optionH, bg);
            graphics.text(font, formatSpeed(SPEED_PRESETS[i]),
                          dropdownLeft + 2, optY + 2, th.text(), shadow());
        }
    }

    /**
     * Presets get fixed labels. Any other speed is shown with two decimals in the default locale,
     * so 1.1 shows as 1.10×. The == tests match the presets because each of those values is
     * exactly representable as a float.
     */
    private static String formatSpeed(float speed) {
        if (speed == 0.5f) return "0.5×";
        if (speed == 0.75f) return "0.75×";
        if (speed == 1.0f) return "1.0×";
        if (speed == 1.25f) return "1.25×";
        if (speed == 1.5f) return "1.5×";
        if (speed == 2.0f) return "2.0×";
        return String.format("%.2f×", speed);
    }

    /**
     * Routes a click through layers in a fixed order: context menu, speed dropdown, divider
     * strips, panel header and hand-drawn panel rows, then the child widgets. Each layer that
     * handles the click returns early, so reordering the layers changes which element wins
     * overlapping clicks.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While the menu is open, left and right clicks reach nothing else, and a click the menu
        // does not use closes it. Other buttons fall through.
        if (ctxMenuActive) {
            double cmx = event.x(), cmy = event.y();
            if (event.button() == 0 || event.button() == 1) {
                if (!handleContextMenuClick((int)cmx, (int)cmy)) {
                    ctxMenuActive = false;
                    ctxShowPlaylistSub = false;
                }
                return true;
            }
        }
        // A left click outside every option closes the dropdown and is then handled normally.
        if (speedDropdownOpen && event.button() == 0) {
            int dropdownLeft = speedButton.getX();
            int dropdownTop = speedDropdownTop();
            int dropdownWidth = speedButton.getWidth();
            int optionH = 14;
            double mouseX = event.x();
            double mouseY = event.y();
            for (int i = 0; i < SPEED_PRESETS.length; i++) {
                int optY = dropdownTop + i * optionH;
                if (mouseX >= dropdownLeft && mouseX <= dropdownLeft + dropdownWidth
                    && mouseY >= optY && mouseY <= optY + optionH) {
                    float speed = SPEED_PRESETS[i];
                    manager.getConfig().setPlaybackSpeed(speed);
                    manager.getEngine().setPlaybackSpeed(speed);
                    speedDropdownOpen = false;
                    return true;
                }
            }
            speedDropdownOpen = false;
        }
        double mx = event.x(), my = event.y();
        // Divider drags can start only with no panel open, using the same 4 px strips that
        // rendering highlights.
        if (event.button() == 0 && panelMode == PanelMode.NONE) {
            if (mx >= sidebarW && mx <= sidebarW + DRAG_BORDER
                && my >= contentTop && my <= contentBottom) {
                isDraggingSidebar = true;
                dragStartX = (int) mx;
                dragStartSidebarW = sidebarW;
                return true;
            }
            if (mx >= heroLeft && mx <= heroLeft + DRAG_BORDER
                && my >= contentTop && my <= contentBottom) {
                isDraggingHero = true;
                dragStartX = (int) mx;
                dragStartHeroLeft = heroLeft;
                return true;
            }
        }
        if (panelMode != PanelMode.NONE && event.button() == 0) {
            String backText = "← Back";
            int backX = middleLeft + middleWidth - font.width(backText) - 10;
            if (mx >= backX && mx <= backX + font.width(backText)
                && my >= contentTop + 2 && my <= contentTop + 18) {
                setPanelMode(PanelMode.NONE);
                return true;
            }
            // Repeats renderSettingsPanel's geometry. A click on a slider row sets its value and
            // starts a drag, and other rows go to handleSettingClick.
            if (panelMode == PanelMode.SETTINGS) {
                int x = middleLeft + 10;
                int y = contentTop + 26;
                int w = middleWidth - 20;
                int itemH = 22;
                int catH = 18;
                int gap = 1;
                int clipTop = y;
                int clipBottom = contentBottom - 10;
                int sbX = heroLeft - 8;
                List<Object[]> settings = buildSettingsList();
                int totalH = 0;
                for (Object[] s : settings) totalH += (s.length == 1 ? catH : itemH) + gap;
                int visH = clipBottom - clipTop;
                // A click on the scrollbar track jumps in proportion to its position: with visH
                // 300 and totalH 600, a click halfway down sets the scroll to -150.
                if (totalH > visH && mx >= sbX && mx <= sbX + 4 && my >= clipTop && my <= clipBottom) {
                    float ratio = (float)(my - clipTop) / visH;
                    settingsScrollY = -(int)(ratio * (totalH - visH));
                    settingsScrollY = Math.max(-(totalH - visH), Math.min(0, settingsScrollY));
                    return true;
                }
                int ry = y + settingsScrollY;
                for (Object[] s : settings) {
                    if (s.length == 1) { ry += catH + gap; continue; }
                    String id = (String) s[0];
                    String type = (String) s[2];
                    int sy = ry;
                    ry += itemH + gap;
                    if (sy + itemH < clipTop || sy > clipBottom) continue;
                    if (mx >= x && mx <= x + w && my >= sy && my <= sy + itemH) {
                        if (type.equals("slider")) {
                            handleSettingSliderClick(id, mx, x, w);
                            draggingSliderId = id;
                            return true;
                        }
                        handleSettingClick(id);
                        return true;
                    }
                }
            }
            // Finds the clicked queue entry in the manager's playlist by path, plays the first
            // match, and closes the panel. A click on a row whose song is not in the playlist is
            // still consumed.
            if (panelMode == PanelMode.UP_NEXT) {
                int x = middleLeft + 10;
                int y = contentTop + 26;
                int w = middleWidth - 20;
                int itemH = 28;
                int gap = 2;
                java.util.List<SongInfo> queue = manager.getUpNextQueue(20);
                for (int i = 0; i < queue.size(); i++) {
                    int sy = y + i * (itemH + gap);
                    if (mx >= x && mx <= x + w && my >= sy && my <= sy + itemH) {
                        SongInfo song = queue.get(i);
                        if (song != null) {
                            java.util.List<SongInfo> playlist = manager.getPlaylist();
                            for (int j = 0; j < playlist.size(); j++) {
                                if (playlist.get(j).getPath().equals(song.getPath())) {
                                    manager.playSong(j);
                                    setPanelMode(PanelMode.NONE);
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                }
            }
        }
        // Walks children from last added to first, so later widgets, which are drawn on top, get
        // the click first. While a panel is open the song list and sidebar are skipped. Otherwise
        // the song list only receives clicks in its band below the cover header, using the same 54
        // px test as updateLayout.
        java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> ch = children();
        for (int i = ch.size() - 1; i >= 0; i--) {
            Object child = ch.get(i);
            if (child instanceof AbstractWidget aw) {
                if (panelMode != PanelMode.NONE && (aw == songList || aw == sidebar)) continue;
                if (aw == songList) {
                    boolean mcSource = manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT;
                    boolean showCover = !mcSource && manager.isUsingCustomPlaylist()
                            && manager.getCurrentCustomPlaylist() != null
                            && !"Liked Songs".equals(manager.getCurrentCustomPlaylist().getName());
                    int listTop = contentTop + (showCover ? 54 : 0);
                    if (event.y() >= listTop && event.y() < contentBottom) {
                        if (aw.mouseClicked(event, doubleClick)) {
                            setFocused(aw);
                            return true;
                        }
                        continue;
                    }
                    continue;
                }
                if (aw.mouseClicked(event, doubleClick)) {
                    setFocused(aw);
                    return true;
                }
            }
        }
        // A click inside the screen is reported as handled even when nothing took it.
        return mx >= 0 && mx < width && my >= 0 && my < height;
    }

    /**
     * A left drag first continues a settings slider, then resizes a divider; otherwise the drag
     * goes to the focused widget and then to the default handling.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        int button = event.button();
        double mx = event.x();
        double my = event.y();
        if (button == 0) {
            if (draggingSliderId != null && panelMode == PanelMode.SETTINGS) {
                int x = middleLeft + 10;
                int w = middleWidth - 20;
                handleSettingSliderClick(draggingSliderId, mx, x, w);
                return true;
            }
            if (isDraggingSidebar) {
                int newW = dragStartSidebarW + (int)(mx - dragStartX);
                // The sidebar stays at least 80 px and at most width - heroW - 163, which leaves
                // the middle column at least 161 px. Starting from 140, a drag 30 px to the right
                // gives 170.
                sidebarW = Math.max(MIN_SIDEBAR, Math.min(width - heroW - MIN_HERO - 3, newW));
                updateLayout();
                return true;
            }
            if (isDraggingHero) {
                int newHL = dragStartHeroLeft + (int)(mx - dragStartX);
                // The hero's left edge stays at least 5 px right of the sidebar and leaves at
                // least 160 px to its right, and heroW is derived from it. Starting from 711 at
                // width 960, a drag 40 px to the left gives heroLeft 671 and heroW 289.
                heroLeft = Math.max(sidebarW + 5, Math.min(width - MIN_HERO, newHL));
                heroW = width - heroLeft;
                updateLayout();
                return true;
            }
        }
        if (getFocused() instanceof AbstractWidget aw) {
            if (aw.mouseDragged(event, dragX, dragY)) return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A left release ends any slider or divider drag. Widths are written to the config only
        // when a divider drag ends, and init reads them back while remembering is on.
        if (event.button() == 0) {
            if (isDraggingSidebar || isDraggingHero) {
                com.pelnotra.config.MusicPlayerConfig cfg = manager.getConfig();
                cfg.setSidebarWidth(sidebarW);
                cfg.setHeroWidth(heroW);
            }
            draggingSliderId = null;
            isDraggingSidebar = false;
            isDraggingHero = false;
        }
        if (getFocused() instanceof AbstractWidget aw) {
            if (aw.mouseReleased(event)) return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * A focused EditBox gets every key and its result is returned, so pressing the open-player key
     * while typing does not close the screen. Otherwise that key closes the screen, and other keys
     * get the default handling.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (getFocused() instanceof EditBox) {
            return getFocused().keyPressed(event);
        }
        if (MusicPlayerMod.getOpenGuiKey().matches(event)) {
            minecraft.gui.setScreen(null);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * In settings each scroll unit moves the rows 10 px, and positive scroll moves toward the top.
     * The value is clamped on the next render, not here.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollYAmt) {
        if (panelMode == PanelMode.SETTINGS) {
            settingsScrollY = (int)(settingsScrollY + scrollYAmt * 10);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollYAmt);
    }

    /**
     * Pauses the game only while the option is on and a world is loaded.
     */
    @Override
    public boolean isPauseScreen() {
        return manager.getConfig().isPauseOnOpen() && minecraft != null && minecraft.level != null;
    }

    /**
     * Restores the normal cursor first; leaving while a divider is hovered would otherwise keep
     * the resize cursor on the window after this screen stops drawing.
     */
    @Override
    public void onClose() {
        updateResizeCursor(false);
        minecraft.gui.setScreen(null);
    }

    /**
     * Draws the song menu at the right-click point, moved so it stays 4 px inside the screen; the
     * height used for that includes the playlist submenu when it is open. Hover indexes are
     * recorded while drawing. The submenu opens to the right of the menu, level with its top, with
     * one row per playlist.
     */
    private void renderContextMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (ctxSong == null) return;
        int menuW = 160, itemH = 18;
        java.util.List<String> items = buildCtxItems();
        int subH = ctxShowPlaylistSub
            ? PlaylistManager.getInstance().getPlaylists().size() * itemH : 0;
        int menuH = items.size() * itemH + 4 + subH;
        int mx = Math.min(ctxX, width - menuW - 4);
        int my = Math.min(ctxY, height - menuH - 4);
        if (mx < 4) mx = 4;
        if (my < 4) my = 4;
        graphics.fill(mx - 1, my - 1, mx + menuW + 1, my + menuH + 1, 0xFF444444);
        graphics.fill(mx, my, mx + menuW, my + menuH, 0xFF1A1A1A);
        ctxHoveredIdx = -1;
        int iy = my + 2;
        for (int i = 0; i < items.size(); i++) {
            boolean hovered = mouseX >= mx && mouseX <= mx + menuW
                           && mouseY >= iy && mouseY <= iy + itemH;
            if (hovered) ctxHoveredIdx = i;
            if (hovered) graphics.fill(mx, iy, mx + menuW, iy + itemH, 0x60FFFFFF);
            graphics.text(font, items.get(i), mx + 6, iy + 4,
                hovered ? 0xFFFFFFFF : 0xFFCCCCCC, true);
            iy += itemH;
        }
        if (ctxShowPlaylistSub) {
            java.util.List<Playlist> playlists = PlaylistManager.getInstance().getPlaylists();
            int subX = mx + menuW;
            int subW = 150;
            int subH2 = playlists.size() * itemH + 4;
            graphics.fill(subX - 1, my - 1, subX + subW + 1, my + subH2 + 1, 0xFF444444);
            graphics.fill(subX, my, subX + subW, my + subH2, 0xFF1A1A1A);
            ctxHoveredPlaylist = -1;
            int siy = my + 2;
            for (int i = 0; i < playlists.size(); i++) {
                boolean hovered = mouseX >= subX && mouseX <= subX + subW
                               && mouseY >= siy && mouseY <= siy + itemH;
                if (hovered) ctxHoveredPlaylist = i;
                if (hovered) graphics.fill(subX, siy, subX + subW, siy + itemH, 0x60FFFFFF);
                graphics.text(font, playlists.get(i).getName(), subX + 6, siy + 4,
                    hovered ? 0xFFFFFFFF : 0xFFCCCCCC, true);
                siy += itemH;
            }
        }
    }

    /**
     * Chooses the menu entries by context. The edit panel offers Remove from Playlist; a
     * user-source custom playlist on screen offers both Remove and Add to Playlist; otherwise only
     * Add is offered. Reveal in File Manager is added for local files in every case, and the arrow
     * on Add marks an open submenu.
     */
    private java.util.List<String> buildCtxItems() {
        java.util.List<String> items = new ArrayList<>();
        if (panelMode == PanelMode.PLAYLIST_EDIT && editingPlaylist != null) {
            items.add("Remove from Playlist");
            if (ctxSong.getSource() == SongInfo.SourceType.LOCAL) {
                items.add("Reveal in File Manager");
            }
        } else if (manager.isUsingCustomPlaylist()
                && manager.getCurrentSource() == MusicPlayerManager.SongSource.USER) {
            items.add("Remove from Playlist");
            items.add("Add to Playlist" + (ctxShowPlaylistSub ? " ▶" : ""));
            if (ctxSong.getSource() == SongInfo.SourceType.LOCAL) {
                items.add("Reveal in File Manager");
            }
        } else {
            items.add("Add to Playlist" + (ctxShowPlaylistSub ? " ▶" : ""));
            if (ctxSong.getSource() == SongInfo.SourceType.LOCAL) {
                items.add("Reveal in File Manager");
            }
        }
        return items;
    }

    /**
     * Hit-tests with the same position and sizes as renderContextMenu. It returns true when the
     * click was used and false so that the caller closes the menu. While the submenu is open, only
     * the first row and the playlist rows respond: a first row labelled Add to Playlist closes the
     * submenu, and a playlist row adds the song.
     */
    private boolean handleContextMenuClick(int mx, int my) {
        if (ctxSong == null) return false;
        int menuW = 160, itemH = 18;
        java.util.List<String> items = buildCtxItems();
        int subH = ctxShowPlaylistSub
            ? PlaylistManager.getInstance().getPlaylists().size() * itemH : 0;
        int menuH = items.size() * itemH + 4 + subH;
        int cmx = Math.min(ctxX, width - menuW - 4);
        int cmy = Math.min(ctxY, height - menuH - 4);
        if (cmx < 4) cmx = 4;
        if (cmy < 4) cmy = 4;
        int iy = cmy + 2;
        if (ctxShowPlaylistSub) {
            int subX = cmx + menuW;
            int subW = 150;
            if (mx >= cmx && mx <= cmx + menuW && my >= iy && my <= iy + itemH) {
                String label = items.isEmpty() ? "" : items.get(0);
                if (label.startsWith("Add to Playlist")) {
                    ctxShowPlaylistSub = false;
                    return true;
                }
            }
            java.util.List<Playlist> playlists = PlaylistManager.getInstance().getPlaylists();
            int siy = cmy + 2;
            for (int i = 0; i < playlists.size(); i++) {
                if (mx >= subX && mx <= subX + subW && my >= siy && my <= siy + itemH) {
                    Playlist pl = playlists.get(i);
                    // The playlist gets a new SongInfo built from the title, artist, path and
                    // source rather than the list's own object. If that playlist is the one on
                    // screen, it is reloaded so the list shows the new song.
                    SongInfo copy = new SongInfo(
                        ctxSong.getTitle(), ctxSong.getArtist(),
                        ctxSong.getPath(), ctxSong.getSource());
                    pl.addSong(copy);
                    PlaylistManager.getInstance().savePlaylist(pl);
                    PlaylistCoverWidget.invalidateCover(pl);
                    if (manager.isUsingCustomPlaylist()
                            && manager.getCurrentCustomPlaylist() == pl
                            && manager.getCurrentSource() == MusicPlayerManager.SongSource.USER) {
                        manager.loadCustomPlaylist(pl);
                        populateSongList();
                    }
                    com.pelnotra.hud.NotificationManager.showSystem(
                        "Added to " + pl.getName());
                    ctxMenuActive = false;
                    ctxShowPlaylistSub = false;
                    return true;
                }
                siy += itemH;
            }
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (mx >= cmx && mx <= cmx + menuW && my >= iy && my <= iy + itemH) {
                String label = items.get(i);
                if (label.startsWith("Add to Playlist")) {
                    ctxShowPlaylistSub = true;
                    return true;
                }
                if (label.equals("Reveal in File Manager")) {
                    String path = ctxSong.getPath();
                    if (path != null) {
                        try {
                            File f = new File(path);
                            if (f.exists()) {
                                String abs = f.getAbsolutePath();
                                // Picks the desktop command by OS name: open -R on macOS and
                                // explorer /select, on Windows both point at the file itself,
                                // while other systems open the parent folder through Desktop. Any
                                // failure is ignored, and the menu still closes.
                                String os = System.getProperty("os.name").toLowerCase();
                                if (os.contains("mac")) {
                                    Runtime.getRuntime().exec(new String[]{"open", "-R", abs});
                                } else if (os.contains("win")) {
                                    Runtime.getRuntime().exec(new String[]{"explorer", "/select," , abs});
                                } else {
                                    Desktop.getDesktop().open(f.getParentFile());
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                    ctxMenuActive = false;
                    return true;
                }
                if (label.equals("Remove from Playlist")) {
                    // Targets the edited playlist in the edit panel and the current custom
                    // playlist otherwise, and removes every entry with the song's path. In the
                    // edit panel the checkbox list is rebuilt; otherwise the playlist is reloaded
                    // as current and the song list refilled.
                    Playlist target = panelMode == PanelMode.PLAYLIST_EDIT && editingPlaylist != null
                        ? editingPlaylist : manager.getCurrentCustomPlaylist();
                    if (target != null) {
                        String path = ctxSong.getPath();
                        target.getSongs().removeIf(s -> s.getPath().equals(path));
                        PlaylistManager.getInstance().savePlaylist(target);
                        if (panelMode == PanelMode.PLAYLIST_EDIT) {
                            if (!manager.isUsingCustomPlaylist()
                                    && manager.getCurrentSource() == MusicPlayerManager.SongSource.USER) {
                                manager.loadCustomPlaylist(target);
                            }
                            rebuildEditSongList();
                        } else {
                            manager.loadCustomPlaylist(target);
                            populateSongList();
                        }
                        com.pelnotra.hud.NotificationManager.showSystem("Removed from playlist");
                    }
                    ctxMenuActive = false;
                    return true;
                }
                // Any other row only closes the menu.
                ctxMenuActive = false;
                return true;
            }
            iy += itemH;
        }
        return false;
    }
}
