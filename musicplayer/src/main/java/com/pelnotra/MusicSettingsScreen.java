/*
 * Shows a scrollable, searchable settings panel over a parent screen and writes each change
 * straight to the shared player config as the user clicks, drags or types. A flat list of row
 * definitions is built on every init. The renderer, the click handler, the content-height measure
 * and the folder-row locator all walk that list in the same order. Each of them finds a row's
 * on-screen y by adding 24 pixels per header or visible row to contentY and then adding the
 * non-positive scroll offset. Rows are shown according to the expanded-category set, or according
 * to the search filter whenever the search box is non-empty. The folder path box and Browse button
 * are the only real widgets besides search and Done: they are created lazily, moved on scroll and
 * rebuilt on expand or search changes, and Done is the only action that applies their path.
 */
package com.pelnotra;

import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.theme.ColorTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Settings screen with collapsible categories, tooltips and search.
 */
public class MusicSettingsScreen extends Screen {

    /**
     * Screen shown again by Done and by onClose; when it is the music player screen, applyFolder
     * also refreshes its song list.
     */
    private final Screen parent;
    /**
     * Both are resolved once in the constructor, and every getter and setter below works on this
     * one config instance, so edits take effect as they are made; no save call is made in this
     * class.
     */
    private final MusicPlayerManager manager;
    private final MusicPlayerConfig config;

    // Layout
    private static final int PANEL_WIDTH = 380;

    /**
     * Height of a category header; every row definition uses it too, so with the 2-pixel gap each
     * header or row advances the layout by 24 pixels.
     */
    private static final int CATEGORY_HEIGHT = 22;
    /**
     * Pixels moved per wheel step in mouseScrolled; a step of 1.0 shifts scrollY by 20.
     */
    private static final int SCROLL_SPEED = 20;

    /**
     * Derived in init from the window size; contentY is the y of the first header when scrollY is
     * 0.
     */
    private int panelLeft, panelTop, panelHeight, contentY;
    private int totalContentHeight;



    // Widgets
    private EditBox searchBox;
    /**
     * Null whenever the folder row was hidden, collapsed or out of view when creation was last
     * tried; applyFolder treats null as nothing to apply, and browseButton is created and dropped
     * together with it.
     */
    private EditBox folderInput;
    private Button browseButton;
    /**
     * Set only by the Browse handler when the window is fullscreen, and drawn 24 pixels below the
     * top of the folder row.
     */
    private Component statusMessage = Component.empty();
    private int statusColor = 0xFFFFFFFF;

    // State
    private enum SettingType { FOLDER, SLIDER_FLOAT, SLIDER_INT, TOGGLE, CYCLE, ACTION }

    /**
     * One row of the panel: either a category header (id prefixed with _cat_, null type) or a
     * setting. The id selects the config getter and setter in the switches below, while label,
     * category and tooltip are the texts the search filter matches.
     */
    private record SettingDef(
            String id, String label, String category, String tooltip, int y, int height, SettingType type
    ) {}

    /**
     * Categories whose rows show when no search is active; Library and Playback start open. A
     * search temporarily fills this set with every entry of CATEGORY_ORDER.
     */
    private final Set<String> expandedCategories = new HashSet<>(Arrays.asList("Library", "Playback"));
    /** Snapshot of expandedCategories before a search-driven expand, so we can restore on clear. */
    private final Set<String> savedExpandedState = new HashSet<>();
    /** Whether savedExpandedState holds a snapshot; it may be empty when every category was collapsed. */
    private boolean expandedStateSaved = false;
    /**
     * Rebuilt in init; its order is the on-screen order, and every layout walk relies on each
     * header coming right before its rows.
     */
    private List<SettingDef> settingDefs = new ArrayList<>();


    // Drag state
    private String draggingSliderId = null;
    /**
     * A scrollbar drag remembers the mouse y and scrollY at grab time, so each drag event sets the
     * scroll from the total movement rather than adding up deltas.
     */
    private boolean draggingScrollbar = false;
    private int scrollbarDragStartY = 0;
    private int scrollbarDragStartScroll = 0;

    // Hover tooltip
    private String hoveredTooltip = null;

    // Scroll state
    private int scrollY = 0;

    /**
     * Used only to mark every category expanded during a search, so a new category has to be
     * listed here as well, or its header keeps the collapsed arrow while searching.
     */
    private static final List<String> CATEGORY_ORDER = Arrays.asList(
            "Library", "Playback", "Volume Control", "Display", "Audio", "Effects", "Extras"
    );

    /**
     * Resolves the manager singleton and its config at construction; the screen then keeps using
     * that config object for its whole life.
     */
    public MusicSettingsScreen(Screen parent) {
        super(Component.literal("Music Player Settings"));
        this.parent = parent;
        this.manager = MusicPlayerManager.getInstance();
        this.config = manager.getConfig();
    }

    /**
     * Runs when the screen is first shown and again on resize or rebuildWidgets. It recreates the
     * row list, the layout, the search box, the folder widgets and the Done button, and resets
     * scroll to the top.
     */
    @Override
    protected void init() {
        buildSettingDefs();

        panelHeight = height - 40;
        panelLeft = (width - PANEL_WIDTH) / 2;
        // Because panelHeight is height minus 40, the centring term always works out to 40 / 2 =
        // 20, so panelTop is 20 and the floor of 16 is never reached.
        panelTop = Math.max(16, (height - panelHeight) / 2);
        // Leaves room above the rows for the title and for the search box at panelTop + 26.
        contentY = panelTop + 50;

        // scrollY is 0 at the top of the content and grows more negative as the content moves up.
        scrollY = 0;

        // Search box
        searchBox = new EditBox(font, panelLeft + 10, panelTop + 26, PANEL_WIDTH - 20, 16, Component.literal("Search..."));
        searchBox.setMaxLength(64);
        // This runs on every edit. The snapshot is taken only on the change from empty to
        // non-empty.
        searchBox.setResponder(query -> {
            if (!query.isEmpty()) {
                // Save state only on first search (empty -> non-empty)
                if (!expandedStateSaved) {
                    savedExpandedState.addAll(expandedCategories);
                    expandedStateSaved = true;
                }
                // While any query is present, all categories are marked expanded so headers show
                // the open arrow; whether a row shows is then decided by matchesFilter alone.
                expandedCategories.addAll(CATEGORY_ORDER);
            } else if (expandedStateSaved) {
                // Restore user's previous expand/collapse
                expandedCategories.clear();
                // Replacing the whole set also discards any header toggles made during the search.
                expandedCategories.addAll(savedExpandedState);
                savedExpandedState.clear();
                expandedStateSaved = false;
            }
            // The query may have changed whether the folder row is visible and where it sits, so
            // its widgets are dropped and recreated.
            updateFolderWidgets();
        });
        addRenderableWidget(searchBox);



        // Must come after the search box, since computeFolderY and isFolderVisible read its text
        // through currentFilter.
        createFolderWidgets();

        // Done applies a typed or browsed folder path before returning; leaving through onClose
        // skips applyFolder, so a path that was never applied is dropped.
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
            applyFolder();
            minecraft.gui.setScreen(parent);
        })
        .bounds(panelLeft + PANEL_WIDTH / 2 - 30, panelTop + panelHeight - 26, 60, 20)
        .build());
    }

    /**
     * Compute the Y position of the folder input (first setting) based on
     * the current scroll and expanded/search state.  Must match the layout in extractRenderState().
     */
    private int computeFolderY() {
        int renderY = contentY;
        String filter = currentFilter();
        boolean searchActive = !filter.isEmpty();
        for (SettingDef def : settingDefs) {
            boolean isCat = def.id() != null && def.id().startsWith("_cat_");
            // Headers always take space, whether their category is collapsed or filtered.
            if (isCat) { renderY += CATEGORY_HEIGHT + 2; continue; }
            // The folder row is the first row after the Library header, so with scrollY 0 this
            // normally returns contentY + 24.
            if (def.type() == SettingType.FOLDER) return renderY + scrollY;
            boolean settingVisible = searchActive
                    ? matchesFilter(def, filter)
                    : expandedCategories.contains(def.category());
            if (settingVisible) {
                renderY += def.height() + 2;
            }
        }
        // Reached only if the list holds no FOLDER row; it then returns the y just past the last
        // visible row.
        return renderY + scrollY; // fallback
    }

    private boolean isFolderVisible() {
        String filter = currentFilter();
        // During a search the folder row shows only when it matches, as it is drawn.
        if (!filter.isEmpty()) {
            // The folder row has an empty label, so a query can match it only through its category
            // or its tooltip, for example "libr" or "music".
            return settingDefs.stream().anyMatch(d -> d.type() == SettingType.FOLDER && matchesFilter(d, filter));
        }
        // Without a search, the row follows the expanded state of the Library header.
        return expandedCategories.contains("Library");
    }

    private void createFolderWidgets() {
        // This early return stops a second pair of widgets being added when scroll updates call
        // this repeatedly.
        if (folderInput != null || !isFolderVisible()) return;
        // The folder widgets start at the same x as the slider tracks and span 250 pixels.
        int wx = panelLeft + 110;
        int ww = 250;
        int wy = computeFolderY();
        // Only create the widget if at least partially inside the visible content area
        if (wy + 20 < panelTop + 50 || wy > panelTop + panelHeight - 30) return;
        // The text box starts 4 pixels in and is ww - 46 wide, so it ends 2 pixels before the
        // 40-pixel Browse button. It is seeded from the saved config, so recreating the widgets
        // replaces a path that was typed but not yet applied.
        folderInput = new EditBox(font, wx + 4, wy + 1, ww - 46, 18, Component.literal("Path"));
        folderInput.setMaxLength(512);
        folderInput.setValue(config.getMusicFolderPath());
        addRenderableWidget(folderInput);

        browseButton = Button.builder(Component.literal("Browse"), b -> {
            // In fullscreen the native folder dialog is not opened, and the status line explains
            // why instead.
            if (minecraft.getWindow().isFullscreen()) {
                statusMessage = Component.literal("Please exit Fullscreen to use File Browser");
                statusColor = 0xFFFF5555;
                return;
            }
            String initial = config.getMusicFolderPath();
            // An empty saved path starts the dialog in the user's home directory.
            if (initial.isEmpty()) initial = System.getProperty("user.home");
            String result = TinyFileDialogs.tinyfd_selectFolderDialog("Select Music Folder", initial);
            // A null result means the dialog was cancelled; a chosen path only fills the box and
            // is applied later by Done.
            if (result != null) {
                folderInput.setValue(result);
            }
        })
        .bounds(wx + ww - 40, wy, 40, 20)
        .build();
        addRenderableWidget(browseButton);
    }

    /**
     * Keeps the widgets aligned with their row after scrolling, and hides them, keeping their
     * text, while the row is outside the visible content area.
     */
    private void updateFolderWidgetPositions() {
        // If the row was out of view when creation was last tried, creation is tried again at the
        // current scroll.
        if (folderInput == null) { createFolderWidgets(); return; }
        int wy = computeFolderY();
        folderInput.setY(wy + 1);
        browseButton.setY(wy);
        // Uses the same band as the creation check in createFolderWidgets, so showing and creating
        // agree on what is in view.
        folderInput.visible = browseButton.visible = wy + 20 >= panelTop + 50 && wy <= panelTop + panelHeight - 30;
    }

    /**
     * Each addCategorySettings call appends one header followed by that category's rows, and
     * returns the y at which the next category begins.
     */
    private void buildSettingDefs() {
        settingDefs.clear();
        int y = 4;

        // Library
        y = addCategorySettings("Library", y, List.of(
                new SettingDef("_folder", "", "Library", "Path to your music folder", 0, CATEGORY_HEIGHT, SettingType.FOLDER)
        ));

        // Playback
        y = addCategorySettings("Playback", y, List.of(
                new SettingDef("volume", "Volume", "Playback", "Music playback volume level", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT),
                new SettingDef("masterVolume", "Master Vol.", "Playback", "Global master volume for all sources", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT),
                new SettingDef("playbackMode", "Mode", "Playback", "Song ordering: Sequential, Shuffle, Repeat All, Repeat One", 0, CATEGORY_HEIGHT, SettingType.CYCLE),
                new SettingDef("playbackSpeed", "Speed", "Playback", "Playback speed multiplier (0.5x to 2.0x)", 0, CATEGORY_HEIGHT, SettingType.CYCLE),
                new SettingDef("pauseOnOpen", "Pause Singleplayer", "Playback", "Pause the game in single-player when the music player is open", 0, CATEGORY_HEIGHT, SettingType.TOGGLE),
                new SettingDef("pauseOnPauseScreen", "Pause Screen", "Playback", "Pause music when the game pause screen is open", 0, CATEGORY_HEIGHT, SettingType.TOGGLE),
                new SettingDef("stopWhenUnfocused", "Unfocused", "Playback", "Stop music when Minecraft isn't the active window", 0, CATEGORY_HEIGHT, SettingType.TOGGLE)
        ));

        // Volume Control
        y = addCategorySettings("Volume Control", y, List.of(
                new SettingDef("duckOnDamage", "Duck on Hit", "Volume Control", "Temporarily lower volume when taking damage", 0, CATEGORY_HEIGHT, SettingType.TOGGLE),
                new SettingDef("duckVolume", "Duck Level", "Volume Control", "Volume level during damage ducking", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT),
                new SettingDef("duckDuration", "Duck Time", "Volume Control", "How long the volume stays lowered after damage (500ms – 5000ms)", 0, CATEGORY_HEIGHT, SettingType.SLIDER_INT),
                new SettingDef("customVolumeLevel", "Keybind Vol.", "Volume Control", "Volume level set by the custom volume keybind", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT)
        ));

        // Display
        y = addCategorySettings("Display", y, List.of(
                new SettingDef("nowPlayingStyle", "Style", "Display", "Now-playing notification style: Widget, Above Hotbar, or Off", 0, CATEGORY_HEIGHT, SettingType.CYCLE),
                new SettingDef("showNowPlayingToast", "Toast", "Display", "Show a toast notification when a new song starts", 0, CATEGORY_HEIGHT, SettingType.TOGGLE),
                new SettingDef("songEntryHeight", "Row Height", "Display", "Height of each song row in the list (0 = auto)", 0, CATEGORY_HEIGHT, SettingType.SLIDER_INT),

                new SettingDef("visualizerEnabled", "Visualizer", "Display", "Show a live audio visualizer when music is playing", 0, CATEGORY_HEIGHT, SettingType.TOGGLE),
                new SettingDef("miniPlayerEnabled", "Mini Player", "Display", "Show a movable mini player overlay with album art and controls", 0, CATEGORY_HEIGHT, SettingType.TOGGLE),
                new SettingDef("miniPlayerStyle", "MP Style", "Display", "Mini player style: Big (current) or Compact", 0, CATEGORY_HEIGHT, SettingType.CYCLE),
                new SettingDef("themeSelector", "Theme", "Display", "Change the UI color theme", 0, CATEGORY_HEIGHT, SettingType.CYCLE)
        ));

        // Audio
        y = addCategorySettings("Audio", y, List.of(
                new SettingDef("fadeOnPause", "Fade", "Audio", "Smoothly fade volume when pausing or resuming", 0, CATEGORY_HEIGHT, SettingType.TOGGLE),
                new SettingDef("fadeDuration", "Fade Time", "Audio", "Duration of the fade effect (200ms – 2000ms)", 0, CATEGORY_HEIGHT, SettingType.SLIDER_INT)
        ));

        // Effects
        y = addCategorySettings("Effects", y, List.of(
                new SettingDef("eqEnabled", "Equalizer", "Effects", "Enable 5-band graphic equalizer", 0, CATEGORY_HEIGHT, SettingType.TOGGLE),
                new SettingDef("preamp", "Preamp", "Effects", "Pre-amplification gain before EQ (0.5x – 2.0x)", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT),
                new SettingDef("eqBand0", "31Hz", "Effects", "EQ band 1: 31 Hz (Low bass)", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT),
                new SettingDef("eqBand1", "125Hz", "Effects", "EQ band 2: 125 Hz (Lower mid)", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT),
                new SettingDef("eqBand2", "500Hz", "Effects", "EQ band 3: 500 Hz (Mid)", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT),
                new SettingDef("eqBand3", "2kHz", "Effects", "EQ band 4: 2 kHz (Upper mid)", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT),
                new SettingDef("eqBand4", "8kHz", "Effects", "EQ band 5: 8 kHz (High)", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT),
                new SettingDef("reverbEnabled", "Reverb", "Effects", "Enable reverb effect", 0, CATEGORY_HEIGHT, SettingType.TOGGLE),
                new SettingDef("reverbMix", "Reverb Mix", "Effects", "Wet/dry mix for reverb effect (0% – 100%)", 0, CATEGORY_HEIGHT, SettingType.SLIDER_FLOAT)
        ));

        // Extras
        y = addCategorySettings("Extras", y, List.of(
                new SettingDef("listeningTime", "Listening Time", "Extras", "View listening time statistics per song", 0, CATEGORY_HEIGHT, SettingType.ACTION),
                new SettingDef("queuePersistence", "Save Queue", "Extras", "Save the current queue (song, position) across game restarts", 0, CATEGORY_HEIGHT, SettingType.TOGGLE),
                new SettingDef("debugLogs", "Debug Logs", "Extras", "Enable detailed logging to debug issues", 0, CATEGORY_HEIGHT, SettingType.TOGGLE)
        ));
    }

    /**
     * Copies each given definition with its y set relative to the header. Example: Library at
     * baseY 4 puts its header at 4 and the folder row at 30, and returns 4 + 48 + 6 = 58 as the
     * start of Playback.
     */
    private int addCategorySettings(String category, int baseY, List<SettingDef> defs) {
        int catY = baseY;
        // Category header (clickable to expand/collapse)
        settingDefs.add(new SettingDef("_cat_" + category, category, category, "",
                catY, CATEGORY_HEIGHT, null));

        int sOff = CATEGORY_HEIGHT + 2;
        for (SettingDef def : defs) {
            settingDefs.add(new SettingDef(def.id(), def.label(), def.category(), def.tooltip(),
                    catY + sOff, def.height(), def.type()));
            sOff += def.height() + 2;
        }
        return baseY + sOff + 6;
    }

    /**
     * Called only from a header click. During a search, row visibility ignores this set, so the
     * click changes only the arrow, and clearing the search later restores the saved set over it.
     */
    private void toggleCategory(String category) {
        if (expandedCategories.contains(category)) {
            expandedCategories.remove(category);
        } else {
            expandedCategories.add(category);
        }
        // Rebuild widgets for new visibility
        updateFolderWidgets();
    }

    /**
     * Drops and recreates the folder widgets so they match the new visibility and y; recreation
     * reseeds the path from config.
     */
    private void updateFolderWidgets() {
        // Folder is always first in Library - rebuild if needed
        if (folderInput != null) {
            removeWidget(folderInput);
            folderInput = null;
        }
        if (browseButton != null) {
            removeWidget(browseButton);
            browseButton = null;
        }
        createFolderWidgets();
    }

    /**
     * Full rebuild. Nulling the folder references is required because createFolderWidgets returns
     * early while folderInput is non-null, and clearWidgets has already removed the widgets from
     * the screen. The search box init creates starts empty.
     */
    public void rebuildWidgets() {
        this.clearWidgets();
        this.scrollY = 0;
        this.folderInput = null;
        this.browseButton = null;
        this.init();
    }

    // ── Setting Getters/Setters ─────────────────────────────────────────

    private String getToggleText(String id) {
        // Each toggle id must appear both here and in toggleSetting; an id not listed here reads
        // as OFF.
        boolean val = switch (id) {
            case "showNowPlayingToast" -> config.isShowNowPlayingToast();
            case "fadeOnPause" -> config.isFadeOnPause();
            case "eqEnabled" -> config.isEqEnabled();
            case "reverbEnabled" -> config.isReverbEnabled();
            case "duckOnDamage" -> config.isDuckOnDamage();
            case "pauseOnOpen" -> config.isPauseOnOpen();
            case "pauseOnPauseScreen" -> config.isPauseOnPauseScreen();
            case "stopWhenUnfocused" -> config.isStopWhenUnfocused();

            case "visualizerEnabled" -> config.isVisualizerEnabled();
            case "miniPlayerEnabled" -> config.isMiniPlayerEnabled();
            case "debugLogs" -> config.isDebugLogsEnabled();
            case "queuePersistence" -> config.isQueuePersistence();
            default -> false;
        };
        return val ? "ON" : "OFF";
    }

    /**
     * Flips the boolean that getToggleText reads for the same id; for an id not listed here,
     * clicking the button changes nothing.
     */
    private void toggleSetting(String id) {
        switch (id) {
            case "showNowPlayingToast" -> config.setShowNowPlayingToast(!config.isShowNowPlayingToast());
            case "fadeOnPause" -> config.setFadeOnPause(!config.isFadeOnPause());
            case "eqEnabled" -> config.setEqEnabled(!config.isEqEnabled());
            case "reverbEnabled" -> config.setReverbEnabled(!config.isReverbEnabled());
            case "duckOnDamage" -> config.setDuckOnDamage(!config.isDuckOnDamage());
            case "pauseOnOpen" -> config.setPauseOnOpen(!config.isPauseOnOpen());
            case "pauseOnPauseScreen" -> config.setPauseOnPauseScreen(!config.isPauseOnPauseScreen());
            case "stopWhenUnfocused" -> config.setStopWhenUnfocused(!config.isStopWhenUnfocused());

            case "visualizerEnabled" -> config.setVisualizerEnabled(!config.isVisualizerEnabled());
            case "miniPlayerEnabled" -> config.setMiniPlayerEnabled(!config.isMiniPlayerEnabled());
            case "debugLogs" -> config.setDebugLogsEnabled(!config.isDebugLogsEnabled());
            case "queuePersistence" -> config.setQueuePersistence(!config.isQueuePersistence());
        }
    }

    private String getCycleText(String id) {
        return switch (id) {
            case "playbackMode" -> config.getPlaybackMode().name();
            // Formats to two decimals with a locale-independent point, then strips trailing zeros
            // and a trailing point: 1.0 becomes "1.00", then "1.", then "1x"; 0.75 stays "0.75x";
            // 1.5 becomes "1.5x".
            case "playbackSpeed" -> String.format(Locale.ROOT, "%.2f", config.getPlaybackSpeed()).replaceAll("0*$", "").replaceAll("\\.$", "") + "x";
            case "nowPlayingStyle" -> config.getNowPlayingStyle().name();
            // Any style other than BIG is shown as Compact.
            case "miniPlayerStyle" -> config.getMiniPlayerStyle() == MusicPlayerConfig.MiniPlayerStyle.BIG ? "Big" : "Compact";
            // Shows the theme's name from ColorTheme, not the stored id.
            case "themeSelector" -> ColorTheme.get(config.getThemeId()).name();
            default -> "";
        };
    }

    /**
     * Enum settings advance by ordinal and wrap from the last value back to the first.
     */
    private void cycleSetting(String id) {
        switch (id) {
            case "playbackMode" -> {
                var vals = MusicPlayerConfig.PlaybackMode.values();
                config.setPlaybackMode(vals[(config.getPlaybackMode().ordinal() + 1) % vals.length]);
            }
            case "playbackSpeed" -> {
                float[] presets = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
                float cur = config.getPlaybackSpeed();
                // A speed within 0.01 of no preset keeps idx 2, so the next click sets 1.25; 2.0
                // wraps round to 0.5.
                int idx = 2;
                for (int i = 0; i < presets.length; i++) {
                    if (Math.abs(cur - presets[i]) < 0.01f) { idx = i; break; }
                }
                config.setPlaybackSpeed(presets[(idx + 1) % presets.length]);
            }
            case "nowPlayingStyle" -> {
                var vals = MusicPlayerConfig.NowPlayingStyle.values();
                config.setNowPlayingStyle(vals[(config.getNowPlayingStyle().ordinal() + 1) % vals.length]);
            }
            case "miniPlayerStyle" -> {
                var vals = MusicPlayerConfig.MiniPlayerStyle.values();
                config.setMiniPlayerStyle(vals[(config.getMiniPlayerStyle().ordinal() + 1) % vals.length]);
            }
            case "themeSelector" -> {
                // Steps through theme ids in the key order of ColorTheme.all(). An unknown current
                // id counts as index 0, so the next click picks the second key.
                String[] themes = ColorTheme.all().keySet().toArray(new String[0]);
                String cur = config.getThemeId();
                int idx = 0;
                for (int i = 0; i < themes.length; i++) {
                    if (themes[i].equals(cur)) { idx = i; break; }
                }
                config.setThemeId(themes[(idx + 1) % themes.length]);
            }
        }
    }

    /**
     * Returns each float slider as a 0-1 position that the renderer uses directly for the fill
     * width; each mapping here must be the inverse of the one in setSliderFloat.
     */
    private float getSliderFloat(String id) {
        return switch (id) {
            case "volume" -> config.getVolume();
            case "masterVolume" -> config.getMasterVolume();
            case "preamp" -> config.getPreamp() / 2.0f; // normalized 0-1 for 0-2x
            case "reverbMix" -> config.getReverbWet();
            case "duckVolume" -> config.getDuckVolume();
            case "customVolumeLevel" -> config.getCustomVolumeKeybindLevel();
            default -> {
                if (id.startsWith("eqBand")) {
                    // The band index is the text after the six-character eqBand prefix, so eqBand3
                    // reads band 3.
                    int band = Integer.parseInt(id.substring(6));
                    float[] gains = config.getEqGains();
                    // Maps a gain of -12 to +12 dB onto 0-1: a gain of 6 gives (6 + 12) / 24 =
                    // 0.75. A band index past the end of the array shows as 0.5, the 0 dB
                    // midpoint.
                    yield gains.length > band ? (gains[band] + 12.0f) / 24.0f : 0.5f;
                }
                // Ids not listed read as 0, the left end of the track.
                yield 0f;
            }
        };
    }

    private void setSliderFloat(String id, float v) {
        switch (id) {
            case "volume" -> config.setVolume(v);
            case "masterVolume" -> config.setMasterVolume(v);
            // Undoes the halving in getSliderFloat: the track centre, 0.5, stores a preamp of 1.0.
            case "preamp" -> config.setPreamp(v * 2.0f);
            case "reverbMix" -> config.setReverbWet(v);
            case "duckVolume" -> config.setDuckVolume(v);
            case "customVolumeLevel" -> config.setCustomVolumeKeybindLevel(v);
            default -> {
                if (id.startsWith("eqBand")) {
                    int band = Integer.parseInt(id.substring(6));
                    // Inverse of the read mapping: a position of 0.25 gives 0.25 * 24 - 12 = -6
                    // dB.
                    float gain = v * 24.0f - 12.0f;
                    config.setEqBand(band, gain);
                }
            }
        }
    }

    /**
     * Returns raw millisecond or pixel values; the renderer and setSliderFromMouse each apply the
     * per-id range themselves.
     */
    private int getSliderInt(String id) {
        return switch (id) {
            case "fadeDuration" -> config.getFadeDurationMs();
            case "duckDuration" -> config.getDuckDurationMs();
            case "songEntryHeight" -> config.getSongEntryHeight();
            default -> 0;
        };
    }

    private void setSliderInt(String id, int v) {
        switch (id) {
            case "fadeDuration" -> config.setFadeDurationMs(v);
            case "duckDuration" -> config.setDuckDurationMs(v);
            case "songEntryHeight" -> config.setSongEntryHeight(v);
        }
    }

    private void applyFolder() {
        if (folderInput == null) return; // folder section is collapsed/hidden
        String path = folderInput.getValue().trim();
        // An empty box leaves the current folder untouched, and a path that is not an existing
        // directory is ignored without any message.
        if (path.isEmpty()) return;
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            // After the manager switches to the new folder, a playlist named after the folder's
            // last path element is filled with whatever songs the manager's playlist holds at that
            // moment, and then saved.
            manager.setMusicFolder(path);
            Playlist pl = new Playlist(folder.getName());
            for (SongInfo s : manager.getPlaylist()) {
                pl.addSong(s);
            }
            PlaylistManager.getInstance().savePlaylist(pl);
            // Refresh the Music Player screen if it's the parent
            if (parent instanceof MusicPlayerScreen mps) {
                mps.refreshSongList();
            }
        }
    }

    /**
     * Lowercased and trimmed once here, so every match in matchesFilter is case-insensitive;
     * before init creates the search box, the filter is empty.
     */
    private String currentFilter() {
        return searchBox == null ? "" : searchBox.getValue().toLowerCase().trim();
    }

    /**
     * Headers always pass, so matching rows keep their heading. A setting passes on a substring of
     * its label, category or tooltip, so "volume" shows all four Volume Control rows as well as
     * rows such as Volume and Fade whose label or tooltip contains the word.
     */
    private boolean matchesFilter(SettingDef def, String filter) {
        if (filter.isEmpty()) return true; // show all when search is empty
        if (def.id() != null && def.id().startsWith("_cat_")) return true;
        if (def.label().toLowerCase().contains(filter)) return true;
        if (def.category().toLowerCase().contains(filter)) return true;
        if (def.tooltip().toLowerCase().contains(filter)) return true;
        return false;
    }

    // ── Rendering ────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Background overlay
        graphics.fill(0, 0, width, height, 0xC0000000);

        // Panel
        int pb = panelTop + panelHeight;
        // The 2-pixel border fill goes first, and the panel body is drawn over it.
        graphics.fill(panelLeft - 2, panelTop - 2, panelLeft + PANEL_WIDTH + 2, pb + 2, 0xFF555555);
        graphics.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, pb, 0xFF2D2D2D);

        // Title
        graphics.centeredText(font, title, panelLeft + PANEL_WIDTH / 2, panelTop + 8, 0xFFFFFFFF);

        // Search label
        graphics.text(font, "Search:", panelLeft + PANEL_WIDTH - 70, panelTop + 28, 0xFFAAAAAA, true);

        // Build rows and draw them
        hoveredTooltip = null;

        // Computed once per frame. The rest of this walk mirrors mouseClicked, so any change to
        // row order, spacing or hit areas has to be made in both.
        String filter = currentFilter();
        boolean searchActive = !filter.isEmpty();

        // Column layout shared with mouseClicked and mouseDragged: labels at +14, tracks and
        // buttons from +110 spanning 225 pixels. Buttons therefore end at panelLeft + 335, and
        // value text starts just past that point.
        int labelX = panelLeft + 14;
        int sliderX = panelLeft + 110;
        int sliderW = 225;

        // Rows are culled against this band rather than clipped, so a partly visible row is drawn
        // whole.
        int clipTop = panelTop + 44;
        int clipBottom = panelTop + panelHeight - 30;

        // Iterate through all defs and render each setting individually
        int renderY = contentY;
        for (SettingDef def : settingDefs) {
            boolean isCat = def.id() != null && def.id().startsWith("_cat_");
            // Headers are drawn whatever the filter or expansion; the arrow follows
            // expandedCategories, which a search fills completely.
            if (isCat) {
                boolean isExpanded = expandedCategories.contains(def.label());
                String arrow = isExpanded ? "▼" : "▶";
                int sy = renderY + scrollY;
                if (sy + CATEGORY_HEIGHT >= clipTop && sy <= clipBottom) {
                    graphics.fill(panelLeft + 4, sy, panelLeft + PANEL_WIDTH - 4, sy + CATEGORY_HEIGHT, 0xFF333333);
                    graphics.fill(panelLeft + 4, sy + CATEGORY_HEIGHT - 1, panelLeft + PANEL_WIDTH - 4, sy + CATEGORY_HEIGHT, 0xFF555555);
                    int catColor = searchActive ? 0xFFFFAA00 : 0xFFFFDD77;
                    graphics.text(font, arrow + " " + def.label(), labelX, sy + 4, catColor, true);
                }
                renderY += CATEGORY_HEIGHT + 2;
                continue;
            }
            boolean settingVisible = searchActive
                    ? matchesFilter(def, filter)
                    : expandedCategories.contains(def.category());
            if (!settingVisible) continue;
            // renderY advances before culling, so rows scrolled out of view still push later rows
            // down.
            int sy = renderY + scrollY;
            renderY += def.height() + 2;
            if (sy + def.height() < clipTop || sy > clipBottom) continue;
            // ── Draw each row type ──
            if (def.type() == SettingType.FOLDER) {
                graphics.text(font, "Folder:", labelX, sy + 4, 0xFFAAAAAA, true);
                if (statusMessage != Component.empty()) {
                    graphics.centeredText(font, statusMessage, panelLeft + PANEL_WIDTH / 2, sy + 24, statusColor);
                }
            } else if (def.type() == SettingType.TOGGLE || def.type() == SettingType.CYCLE || def.type() == SettingType.ACTION) {
                graphics.text(font, def.label(), labelX, sy + 4, 0xFFCCCCCC, true);

                // Button width depends on type: 72 for cycle text, 56 for the action label and 44
                // for ON/OFF. All are right-aligned at the track end, and mouseClicked repeats the
                // same widths.
                int bw = def.type() == SettingType.CYCLE ? 72 : (def.type() == SettingType.ACTION ? 56 : 44);
                int bx = sliderX + sliderW - bw;
                // Hover uses the same inclusive box, 20 pixels tall, that mouseClicked tests.
                boolean bHovered = mouseX >= bx && mouseX <= bx + bw
                        && mouseY >= sy && mouseY <= sy + 20;
                int bg = bHovered ? 0xFF555555 : 0xFF333333;
                int innerBg = bHovered ? 0xFF444444 : 0xFF222222;
                graphics.fill(bx, sy, bx + bw, sy + 20, bg);
                graphics.fill(bx + 1, sy + 1, bx + bw - 1, sy + 19, innerBg);
                String text = switch (def.type()) {
                    case TOGGLE -> getToggleText(def.id());
                    case CYCLE -> getCycleText(def.id());
                    case ACTION -> "Open →";
                    default -> "";
                };
                graphics.centeredText(font, text, bx + bw / 2, sy + 4, 0xFFFFFFFF);


            } else if (def.type() == SettingType.SLIDER_FLOAT || def.type() == SettingType.SLIDER_INT) {
                graphics.text(font, def.label(), labelX, sy + 4, 0xFFCCCCCC, true);

                int sl = sliderX;
                int sw = sliderW;
                // The track is a 12-pixel bar starting 4 pixels below the row top; it is the hover
                // and click target, not the whole row.
                int st = sy + 4;
                int sh = 12;
                boolean hovered = mouseX >= sl && mouseX <= sl + sw
                        && mouseY >= st && mouseY <= st + sh;

                graphics.fill(sl, st, sl + sw, st + sh, hovered ? 0xFF444444 : 0xFF333333);
                graphics.fill(sl, st + 1, sl + sw, st + sh - 1, 0xFF222222);

                float norm;
                if (def.type() == SettingType.SLIDER_FLOAT) {
                    norm = getSliderFloat(def.id());
                } else {
                    // Integer sliders are normalized by id: duckDuration spans 500-5000 ms,
                    // songEntryHeight spans 0-36 px, and any other id is treated as the 200-2000
                    // ms fade range. Example: a fade of 1100 ms gives (1100 - 200) / 1800 = 0.5.
                    if (def.id().equals("duckDuration")) {
                        norm = (getSliderInt(def.id()) - 500f) / 4500f;
                    } else if (def.id().equals("songEntryHeight")) {
                        norm = getSliderInt(def.id()) / 36f;
                    } else {
                        norm = (getSliderInt(def.id()) - 200f) / 1800f;
                    }
                }
                // On the 225-pixel track, norm 0.5 gives a fill of round(112.5) = 113 pixels. The
                // 3-pixel white knob spans from one pixel before the fill end to two after it,
                // even at 0.
                int fillW = Math.round(norm * sw);
                if (fillW > 0) graphics.fill(sl + 1, st + 1, sl + fillW, st + sh - 1, 0xFFAAAAAA);
                graphics.fill(sl + fillW - 1, st - 1, sl + fillW + 2, st + sh + 1, 0xFFFFFFFF);

                String valStr;
                if (def.type() == SettingType.SLIDER_FLOAT) {
                    valStr = switch (def.id()) {
                        // Shows the stored preamp by doubling the normalized value back, so 0.5
                        // appears as 1.0x.
                        case "preamp" -> String.format("%.1f", getSliderFloat(def.id()) * 2) + "x";
                        case "reverbMix" -> Math.round(getSliderFloat(def.id()) * 100) + "%";
                        case "volume", "masterVolume", "duckVolume", "customVolumeLevel" -> Math.round(getSliderFloat(def.id()) * 100) + "%";
                        default -> {
                            if (def.id().startsWith("eqBand")) {
                                // Converts back to decibels for display; values at or above 0 get
                                // an explicit plus sign, so 0.75 shows as +6dB.
                                float db = getSliderFloat(def.id()) * 24.0f - 12.0f;
                                yield (db >= 0 ? "+" : "") + String.format("%.0f", db) + "dB";
                            }
                            yield Math.round(getSliderFloat(def.id()) * 100) + "%";
                        }
                    };
                } else {
                    if (def.id().equals("songEntryHeight")) {
                        int h = getSliderInt(def.id());
                        // A stored height of 0 means automatic row height and is labelled Auto.
                        valStr = h > 0 ? h + "px" : "Auto";
                    } else {
                        valStr = getSliderInt(def.id()) + "ms";
                    }
                }
                // Draw typing box or normal value label
                if (def.type() == SettingType.SLIDER_INT && def.id().equals(typingSliderId)) {
                    int ex = sl + sw + 4;
                    int ey = sy + 3;
                    int ew = 52;
                    int eh = 14;
                    graphics.fill(ex, ey, ex + ew, ey + eh, 0xFF555555);
                    graphics.fill(ex + 1, ey + 1, ex + ew - 1, ey + eh - 1, 0xFF222222);
                    // The cursor character alternates every 600 ms, based on wall-clock time.
                    String txt = typingBuffer + (System.currentTimeMillis() / 600 % 2 == 0 ? "_" : " ");
                    graphics.text(font, txt, ex + 3, ey + 2, 0xFFFFFFFF, true);
                } else {
                    graphics.text(font, valStr, sl + sw + 6, sy + 4, 0xFFAAAAAA, true);
                }

                // Only slider tracks set a tooltip; toggles, cycles, the action row and the folder
                // row never do.
                if (hovered) hoveredTooltip = def.tooltip();
            }
        }

        // ── Scrollbar ──────────────────────────────────────────────────
        int scrollbarLeft = panelLeft + PANEL_WIDTH - 8;
        int scrollbarTop = panelTop + 44;
        int scrollbarHeight = clipBottom - clipTop;
        int visibleContentH = computeVisibleContentHeight();
        if (visibleContentH > scrollbarHeight) {
            // Thumb length is the visible fraction of the content, at least 8 pixels, and its
            // offset follows -scrollY over the scrollable range. Example: a track of 226 and
            // content of 600 give a thumb of 85; at scrollY -187 the fraction is 0.5 and the thumb
            // sits 70 pixels down.
            float thumbRatio = (float) scrollbarHeight / visibleContentH;
            int thumbH = Math.max(8, (int) (scrollbarHeight * thumbRatio));
            float scrollFrac = (float) (-scrollY) / (visibleContentH - scrollbarHeight);
            int thumbY = scrollbarTop + (int) (scrollFrac * (scrollbarHeight - thumbH));
            graphics.fill(scrollbarLeft, scrollbarTop, scrollbarLeft + 4, scrollbarTop + scrollbarHeight, 0x40000000);
            graphics.fill(scrollbarLeft, thumbY, scrollbarLeft + 4, thumbY + thumbH, 0x80808080);
        }

        // ── Tooltip ──────────────────────────────────────────────────────
        if (hoveredTooltip != null && !hoveredTooltip.isEmpty()) {
            int tw = font.width(hoveredTooltip);
            // Keeps the tooltip on screen: it shifts left near the right edge and never starts
            // above y 8.
            int tx = Math.min(mouseX + 10, width - tw - 12);
            int ty = Math.max(8, mouseY - 18);
            graphics.fill(tx - 4, ty - 2, tx + tw + 4, ty + 12, 0xCC333333);
            graphics.fill(tx - 3, ty - 1, tx + tw + 3, ty + 11, 0xFF555555);
            graphics.text(font, hoveredTooltip, tx, ty, 0xFFFFFFFF, true);
        }

        // The real widgets are drawn last, so the search box, folder box, Browse and Done sit over
        // the custom rows.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    // ── Input Handling ───────────────────────────────────────────────────

    // Inline slider text editing state
    private String typingSliderId = null;
    /**
     * typingSliderId is non-null only between startTyping and either finishTyping or cancelTyping.
     * The last-click pair detects a second click on the same integer slider within 500 ms.
     */
    private String typingBuffer = "";
    private String lastSliderClickId = null;
    private long lastSliderClickTime = 0L;

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Slider inline typing takes priority
        if (typingSliderId != null) {
            switch (event.key()) {
                case 257, 335 -> { // ENTER / KP_ENTER
                    finishTyping();
                    return true;
                }
                case 256 -> { // ESCAPE
                    cancelTyping();
                    return true;
                }
                case 259 -> { // BACKSPACE
                    if (!typingBuffer.isEmpty()) {
                        typingBuffer = typingBuffer.substring(0, typingBuffer.length() - 1);
                    }
                    return true;
                }
                default -> {}
            }
            return true; // consume all keys while typing
        }

        // Only when no slider is being typed into do focused widgets and the base screen handling
        // get the key; the search box then gets a second chance if it is still focused.
        if (super.keyPressed(event)) return true;
        if (searchBox != null && searchBox.isFocused()) {
            return searchBox.keyPressed(event);
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Slider inline typing takes priority
        if (typingSliderId != null) {
            // The codepoint is narrowed to a char before testing.
            char ch = (char) event.codepoint();
            // Only digits and minus are kept, up to 8 characters, which keeps any buffer within
            // int range for Integer.parseInt; every other character is swallowed.
            if (Character.isDigit(ch) || ch == '-') {
                if (typingBuffer.length() < 8) typingBuffer += ch;
                return true;
            }
            return true;
        }
        if (searchBox != null && searchBox.isFocused()) {
            return searchBox.charTyped(event);
        }
        return super.charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Slider inline typing – any click cancels
        if (typingSliderId != null) {
            // A click anywhere, even on the edit box itself, discards the typed value and does
            // nothing else.
            cancelTyping();
            return true;
        }
        // Real widgets get first claim on the click, so the folder box, Browse, search and Done
        // take priority over the custom rows under them.
        if (super.mouseClicked(event, doubleClick)) return true;
        // The custom rows and the scrollbar react only to the left button.
        if (event.buttonInfo().button() != 0) return false;
        double mx = event.x();
        double my = event.y();
        // Rows and headers outside the clip band are not drawn, so they take no clicks.
        int clipTop = panelTop + 44;
        int clipBottom = panelTop + panelHeight - 30;

        String filter = currentFilter();
        boolean searchActive = !filter.isEmpty();
        int sliderX = panelLeft + 110;
        int sliderW = 225;

        // Iterate through all defs to find which setting was clicked
        int renderY = contentY;
        for (SettingDef def : settingDefs) {
            boolean isCat = def.id() != null && def.id().startsWith("_cat_");
            if (isCat) {
                int sy = renderY + scrollY;
                if (sy + CATEGORY_HEIGHT >= clipTop && sy <= clipBottom
                        && mx >= panelLeft + 4 && mx <= panelLeft + PANEL_WIDTH - 4
                        && my >= sy && my <= sy + CATEGORY_HEIGHT) {
                    // Returns at once; toggleCategory rebuilds the folder widgets for the new
                    // layout.
                    toggleCategory(def.label());
                    return true;
                }
                renderY += CATEGORY_HEIGHT + 2;
                continue;
            }
            boolean settingVisible = searchActive
                    ? matchesFilter(def, filter)
                    : expandedCategories.contains(def.category());
            if (!settingVisible) continue;
            int sy = renderY + scrollY;
            renderY += def.height() + 2;
            if (sy + def.height() < clipTop || sy > clipBottom) continue;

            if (def.type() == SettingType.TOGGLE || def.type() == SettingType.CYCLE || def.type() == SettingType.ACTION) {
                int bw = def.type() == SettingType.CYCLE ? 72 : (def.type() == SettingType.ACTION ? 56 : 44);
                int bx = sliderX + sliderW - bw;
                if (mx >= bx && mx <= bx + bw && my >= sy && my <= sy + 20) {
                    switch (def.type()) {
                        case TOGGLE -> toggleSetting(def.id());
                        case CYCLE -> cycleSetting(def.id());
                        // Every ACTION row opens the listening statistics screen, with this screen
                        // as its parent.
                        case ACTION -> minecraft.gui.setScreen(new ListeningStatsScreen(this));
                    }
                    return true;
                }
            } else if (def.type() == SettingType.SLIDER_FLOAT || def.type() == SettingType.SLIDER_INT) {
                int st = sy + 4;
                int sh = 12;
                if (mx >= sliderX && mx <= sliderX + sliderW && my >= st && my <= st + sh) {
                    // Double-click on integer sliders to type value directly
                    if (def.type() == SettingType.SLIDER_INT) {
                        long now = System.currentTimeMillis();
                        // A second click on the same integer slider within 500 ms switches to
                        // typing; the first click has already moved the value to the mouse
                        // position.
                        if (def.id().equals(lastSliderClickId) && now - lastSliderClickTime < 500) {
                            startTyping(def.id());
                            return true;
                        }
                        lastSliderClickId = def.id();
                        lastSliderClickTime = now;
                    }
                    // Starts a drag and also sets the value at once, so a plain click jumps
                    // straight to the clicked position.
                    draggingSliderId = def.id();
                    setSliderFromMouse(def.id(), mx - sliderX, sliderW);
                    return true;
                }
            }
        }

        // Check scrollbar click
        int scrollableH = panelHeight - 60;
        int visH = computeVisibleContentHeight();
        // The scrollbar grabs only when the press lands on the thumb; a press elsewhere on the
        // track falls through and returns false.
        if (visH > scrollableH) {
            int sbLeft = panelLeft + PANEL_WIDTH - 8;
            int sbTop = panelTop + 44;
            // The track as drawn: from the top to the bottom of the rows' clip area.
            int sbH = clipBottom - clipTop;
            if (mx >= sbLeft && mx <= sbLeft + 4 && my >= sbTop && my <= sbTop + sbH) {
                float thumbRatio = (float) sbH / visH;
                int thumbH = Math.max(8, (int) (sbH * thumbRatio));
                float scrollFrac = (float) (-scrollY) / (visH - sbH);
                int thumbY = sbTop + (int) (scrollFrac * (sbH - thumbH));
                if (my >= thumbY && my <= thumbY + thumbH) {
                    draggingScrollbar = true;
                    // Stores the grab point so mouseDragged can compute the scroll from the total
                    // movement.
                    scrollbarDragStartY = (int) my;
                    scrollbarDragStartScroll = scrollY;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollYAmt) {
        int scrollableHeight = panelHeight - 60;
        int visibleContentH = computeVisibleContentHeight();
        // scrollY ranges from -maxScroll to 0; content that fits gives maxScroll 0, which locks
        // the scroll. A wheel step of +1 moves the view 20 pixels toward the top.
        int maxScroll = Math.max(0, visibleContentH - scrollableHeight);
        int oldScrollY = scrollY;
        scrollY += (int) (scrollYAmt * SCROLL_SPEED);
        scrollY = Math.max(-maxScroll, Math.min(0, scrollY));
        // The folder widgets do not follow scrollY by themselves, so they are moved here, but only
        // when the offset actually changed.
        if (scrollY != oldScrollY) updateFolderWidgetPositions();
        return true;
    }

    /** Compute total content height for visible settings (collapsed or filtered). */
    private int computeVisibleContentHeight() {
        String filter = currentFilter();
        boolean searchActive = !filter.isEmpty();
        int h = 0;
        for (SettingDef def : settingDefs) {
            boolean isCat = def.id() != null && def.id().startsWith("_cat_");
            // Headers always count, matching the layout walks.
            if (isCat) { h += CATEGORY_HEIGHT + 2; continue; }
            boolean visible = searchActive
                    ? matchesFilter(def, filter)
                    : expandedCategories.contains(def.category());
            if (visible) h += def.height() + 2;
        }
        // Adds 40 pixels of slack below the last row.
        return h + 40;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // While dragging, only the x coordinate is used, clamped by setSliderFromMouse, so the
        // drag keeps working when the pointer leaves the row vertically.
        if (draggingSliderId != null && event.buttonInfo().button() == 0) {
            int sliderX = panelLeft + 110;
            int sliderW = 225;
            setSliderFromMouse(draggingSliderId, event.x() - sliderX, sliderW);
            return true;
        }
        if (draggingScrollbar && event.buttonInfo().button() == 0) {
            int scrollableH = panelHeight - 60;
            int visH = computeVisibleContentHeight();
            if (visH > scrollableH) {
                int sbTop = panelTop + 44;
                // panelHeight - 74 equals the drawn track height, clipBottom minus clipTop.
                int sbH = panelHeight - 74;
                float thumbRatio = (float) sbH / visH;
                int thumbH = Math.max(8, (int) (sbH * thumbRatio));
                // Converts thumb pixels into content pixels: with a track of 226, a thumb of 85, a
                // scrollable height of 240 and content of 600, each pixel of drag is worth 360 /
                // 141, about 2.55 pixels of content.
                float pixelsPerScroll = (float) (visH - scrollableH) / (sbH - thumbH);
                int dy = (int) event.y() - scrollbarDragStartY;
                // The result is clamped to the same range that mouseScrolled allows.
                scrollY = Math.max(-(visH - scrollableH), Math.min(0, scrollbarDragStartScroll + (int) (dy * pixelsPerScroll)));
                updateFolderWidgetPositions();
            }
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing the left button ends whichever drag is active; a single press starts at most
        // one of the two.
        if (event.buttonInfo().button() == 0) {
            if (draggingSliderId != null) {
                draggingSliderId = null;
                return true;
            }
            if (draggingScrollbar) {
                draggingScrollbar = false;
                return true;
            }
        }
        return super.mouseReleased(event);
    }

    /** Start inline text editing for an integer slider. */
    private void startTyping(String id) {
        typingSliderId = id;
        // Cancels the drag begun by the first click of the double click, so later mouse movement
        // does not overwrite the value being typed.
        draggingSliderId = null;
        switch (id) {
            case "songEntryHeight" -> {
                int h = config.getSongEntryHeight();
                // A stored height above 0 is shown as it is; any other value starts the buffer at
                // 0.
                typingBuffer = h > 0 ? String.valueOf(h) : "0";
            }
            case "fadeDuration" -> typingBuffer = String.valueOf(config.getFadeDurationMs());
            case "duckDuration" -> typingBuffer = String.valueOf(config.getDuckDurationMs());
        }
    }

    /** Finish inline text editing – parse and apply the typed value. */
    private void finishTyping() {
        if (typingSliderId == null) return;
        try {
            switch (typingSliderId) {
                // Typed values are clamped to the same ranges setSliderFromMouse produces, so
                // typing 50 for fade stores 200, and typing -5 for the row height stores 0.
                case "fadeDuration" -> config.setFadeDurationMs(Math.max(200, Math.min(2000, Integer.parseInt(typingBuffer))));
                case "duckDuration" -> config.setDuckDurationMs(Math.max(500, Math.min(5000, Integer.parseInt(typingBuffer))));
                case "songEntryHeight" -> config.setSongEntryHeight(Math.max(0, Math.min(36, Integer.parseInt(typingBuffer))));
            }
        } catch (NumberFormatException ignored) {}
        // An empty or unparsable buffer, such as "-" alone, leaves the config unchanged, and
        // typing mode ends either way.
        typingSliderId = null;
        typingBuffer = "";
    }

    /** Cancel inline text editing – discard the typed value. */
    private void cancelTyping() {
        typingSliderId = null;
        typingBuffer = "";
    }

    private void setSliderFromMouse(String id, double offset, int width) {
        // The offset is the mouse x minus the track start, clamped to 0-1, so dragging past either
        // end pins the value. Example: an offset of 112.5 on a 225-pixel track gives 0.5, so
        // fadeDuration becomes 200 + 900 = 1100 ms and songEntryHeight becomes 18.
        float norm = (float) Math.max(0, Math.min(1, offset / width));
        if (id.equals("fadeDuration")) {
            setSliderInt(id, 200 + Math.round(norm * 1800));
        } else if (id.equals("duckDuration")) {
            setSliderInt(id, 500 + Math.round(norm * 4500));
        } else if (id.equals("songEntryHeight")) {
            setSliderInt(id, Math.round(norm * 36));
        } else {
            // Any id without an integer range here is treated as a float slider.
            setSliderFloat(id, norm);
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent without calling applyFolder, unlike Done.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses the game only when the option is on and a world is loaded, so without a level it
        // never pauses.
        return config.isPauseOnOpen() && minecraft != null && minecraft.level != null;
    }
}
