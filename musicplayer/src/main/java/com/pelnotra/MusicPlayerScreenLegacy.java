/*
 * Draws a centered music-player panel over the game and connects its buttons, search box, song
 * list, progress bar and volume slider to the shared MusicPlayerManager. init builds the widgets
 * from the current screen size, and extractRenderState redraws each frame. Each frame it reads
 * manager and VanillaMusicPlayer state to refresh button labels, album art, the visibility of the
 * assign-art button and the empty-list hints. The speed dropdown is not a widget: a boolean opens
 * it, renderSpeedDropdown draws it after every widget, and mouseClicked hit-tests it with the same
 * geometry from speedDropdownTop before normal click handling.
 */
package com.pelnotra;

import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.theme.ColorTheme;
import com.pelnotra.widget.ProgressBarWidget;
import com.pelnotra.widget.SongListWidget;
import com.pelnotra.widget.VolumeSliderWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.PointerBuffer;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class MusicPlayerScreenLegacy extends Screen {
    private final MusicPlayerManager manager;
    private SongListWidget songList;
    private ProgressBarWidget progressBar;
    private VolumeSliderWidget volumeSlider;
    private EditBox searchBox;
    private Button playPauseButton;
    private Button shuffleButton;
    private Button repeatButton;
    private Button speedButton;
    /**
     * Open state of the speed preset popup. The speed button toggles it, and choosing a preset or
     * making any other left click clears it. It is also forced closed on every frame while the
     * Minecraft source is active.
     */
    private boolean speedDropdownOpen = false;

    /**
     * Listed top to bottom in the dropdown. The array length sets the popup height at 14 pixels
     * per entry, so six presets give 84 pixels.
     */
    private static final float[] SPEED_PRESETS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    private Button assignArtButton;

    /**
     * Looks up the theme from the config id on every call, so a theme change made in settings
     * shows on the next frame without rebuilding widgets.
     */
    private ColorTheme theme() { return ColorTheme.get(manager.getConfig().getThemeId()); }
    private boolean shadow() { return theme().textHasShadow(); }

    /**
     * Set once in init from the window size and reused by extractRenderState, so drawing and
     * widget bounds share one frame of reference.
     */
    private int panelLeft, panelTop, panelWidth, panelHeight;

    public MusicPlayerScreenLegacy() {
        super(Component.literal("♫ Music Player"));
        this.manager = MusicPlayerManager.getInstance();
    }

    @Override
    protected void init() {
        // Scans the library only when the manager has not loaded it yet, so reopening the screen
        // reuses the loaded list.
        if (!manager.isLoaded()) {
            manager.reloadLibraryFromDisk();
        }
        // Compact panel
        panelWidth = Math.min(340, width - 40);
        // Caps the panel at 340 by 276 but keeps a 20-pixel margin on each side of small windows.
        // For example, a 300-wide window gives a 260-wide panel, which centering then places at x
        // 20.
        panelHeight = Math.min(276, height - 40);
        panelLeft = (width - panelWidth) / 2;
        panelTop = (height - panelHeight) / 2;

        int contentLeft = panelLeft + 8;
        int contentWidth = panelWidth - 16;
        // Starting 4 pixels below the panel top puts the 18-pixel top buttons inside the 24-pixel
        // title bar that extractRenderState draws.
        int y = panelTop + 4;

        // === TOP BUTTONS (aligned with title bar) ===
        // Settings gear
        addRenderableWidget(Button.builder(
                Component.literal("⚙"),
                btn -> minecraft.gui.setScreen(new MusicSettingsScreen(this))
        ).bounds(panelLeft + panelWidth - 44, y, 18, 18).build());

        // Queue
        addRenderableWidget(Button.builder(
                Component.literal("⋮"),
                btn -> minecraft.gui.setScreen(new UpNextScreen(this))
        ).bounds(panelLeft + panelWidth - 88, y, 18, 18).build());

        // Playlists
        addRenderableWidget(Button.builder(
                Component.literal("☰"),
                btn -> minecraft.gui.setScreen(new PlaylistListScreen(this))
        ).bounds(panelLeft + panelWidth - 66, y, 18, 18).build());

        // Close
        addRenderableWidget(Button.builder(Component.literal("X"), btn -> onClose())
                .bounds(panelLeft + panelWidth - 22, y, 18, 18).build());

        // Source toggle
        boolean isMc = manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT;
        // The label shows which source is active, and the tooltip explains the toggle.
        Button sourceBtn = Button.builder(
                        Component.literal(isMc ? "▷♫" : "♫"),
                        btn -> {
                            toggleSource();
                            // Re-reads the source after toggling instead of reusing isMc, because
                            // isMc was captured once when init ran.
                            btn.setMessage(Component.literal(manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT ? "▷♫" : "♫"));
                        }
                ).bounds(panelLeft + 4, y, 22, 18).build();
        sourceBtn.setTooltip(Tooltip.create(Component.literal("Switch between User Library and Minecraft Soundtrack")));
        addRenderableWidget(sourceBtn);

        // The search row begins just below the 24-pixel title bar.
        y = panelTop + 26;

        // === SEARCH (fills full width) ===
        searchBox = new EditBox(font, contentLeft, y, contentWidth, 14, Component.literal("Search"));
        searchBox.setMaxLength(64);
        searchBox.setHint(Component.literal("Search..."));
        // Filters the list on each text change. The lambda reads the songList field when it fires,
        // so it uses the list created further down in init.
        searchBox.setResponder(text -> {
            songList.setFilter(text);
            searchBox.setFocused(true);
        });
        addRenderableWidget(searchBox);
        y += 18;

        // === SONG LIST ===
        int listTop = y;
        // Leaves 98 pixels at the bottom for the now-playing block that starts at panelHeight
        // minus 96. With a 276-high panel, listTop is panelTop + 44, listBottom is panelTop + 178
        // and listHeight is 130.
        int listBottom = panelTop + panelHeight - 98;
        int listHeight = listBottom - listTop - 4;

        songList = new SongListWidget(minecraft, contentWidth, listHeight, listTop, 16);
        songList.setX(contentLeft);
        songList.setY(listTop);
        // Fills the entries before restoring scroll, because scrollToIndex needs the entries in
        // place.
        populateSongList();
        restoreSongListScroll();
        addRenderableWidget(songList);

        // === NOW PLAYING section (aligned to bottom of panel) ===
        int npTop = panelTop + panelHeight - 96;

        // Progress bar — next to album art area
        // (title/artist are drawn in extractRenderState, progress bar below them)
        progressBar = new ProgressBarWidget(contentLeft + 54, npTop + 25, contentWidth - 54, 8);
        // Offset 54 clears the 48-pixel art plus a gap. Placed 25 below npTop, it sits under the
        // title and artist lines drawn at artY and artY + 11.
        addRenderableWidget(progressBar);

        // === PLAYBACK BUTTONS ===
        int btnY = npTop + 72;
        int btnSize = 20;
        int speedBtnWidth = 34;
        // Five 20-pixel buttons, four 4-pixel gaps, an extra 4-pixel gap and the 34-pixel speed
        // button total 154 pixels.
        int totalBtnWidth = btnSize * 5 + 4 * 4 + 4 + speedBtnWidth;
        // Centers the button row in the width left after reserving 80 pixels for the 70-wide
        // volume slider. With contentWidth 324, the row starts at (324 - 154 - 80) / 2 = 45 pixels
        // in.
        int btnStartX = contentLeft + (contentWidth - totalBtnWidth - 80) / 2;

        // Previous
        addRenderableWidget(Button.builder(Component.literal("⏮"), btn -> manager.previousTrack())
                .bounds(btnStartX, btnY, btnSize, btnSize).build());

        // Play/Pause
        playPauseButton = Button.builder(Component.literal("▶"), btn -> manager.togglePlayPause())
                .bounds(btnStartX + btnSize + 4, btnY, btnSize, btnSize).build();
        addRenderableWidget(playPauseButton);

        // Next
        addRenderableWidget(Button.builder(Component.literal("⏭"), btn -> manager.nextTrack())
                .bounds(btnStartX + (btnSize + 4) * 2, btnY, btnSize, btnSize).build());

        // Shuffle
        shuffleButton = Button.builder(Component.literal("⇆"), btn -> {
            // Shuffle and repeat share one PlaybackMode value, so pressing shuffle from a repeat
            // mode switches to SHUFFLE and drops the repeat. Pressing it again returns to
            // SEQUENTIAL.
            MusicPlayerConfig.PlaybackMode mode = manager.getConfig().getPlaybackMode();
            if (mode == MusicPlayerConfig.PlaybackMode.SHUFFLE) {
                manager.setPlaybackMode(MusicPlayerConfig.PlaybackMode.SEQUENTIAL);
            } else {
                manager.setPlaybackMode(MusicPlayerConfig.PlaybackMode.SHUFFLE);
            }
        }).bounds(btnStartX + (btnSize + 4) * 3, btnY, btnSize, btnSize).build();
        addRenderableWidget(shuffleButton);

        // Repeat
        repeatButton = Button.builder(Component.literal("↻"), btn -> {
            // Cycles REPEAT_ALL to REPEAT_ONE to SEQUENTIAL. From SEQUENTIAL or SHUFFLE it goes to
            // REPEAT_ALL.
            MusicPlayerConfig.PlaybackMode mode = manager.getConfig().getPlaybackMode();
                if (mode == MusicPlayerConfig.PlaybackMode.REPEAT_ALL) {
                    manager.setPlaybackMode(MusicPlayerConfig.PlaybackMode.REPEAT_ONE);
                } else if (mode == MusicPlayerConfig.PlaybackMode.REPEAT_ONE) {
                    manager.setPlaybackMode(MusicPlayerConfig.PlaybackMode.SEQUENTIAL);
                } else {
                    manager.setPlaybackMode(MusicPlayerConfig.PlaybackMode.REPEAT_ALL);
                }
            }).bounds(btnStartX + (btnSize + 4) * 4, btnY, btnSize, btnSize).build();
        addRenderableWidget(repeatButton);

        // Speed button (toggles the preset dropdown on click)
        int speedBtnX = btnStartX + (btnSize + 4) * 5 + 4;
        // The initial label comes from the config. extractRenderState rewrites it on every frame,
        // so speed changes made elsewhere still show.
        speedButton = Button.builder(
                Component.literal(formatSpeed(manager.getConfig().getPlaybackSpeed())),
                btn -> speedDropdownOpen = !speedDropdownOpen
        ).bounds(speedBtnX, btnY, speedBtnWidth, btnSize).build();
        addRenderableWidget(speedButton);

        // === VOLUME (right side, same row as playback buttons) ===
        int volWidth = 70;
        // Right-aligns the slider with the content edge, in the 80 pixels kept free by btnStartX.
        int volX = contentLeft + contentWidth - volWidth;
        // The 4-pixel offset vertically centers the 12-high slider against the 20-high playback
        // buttons.
        volumeSlider = new VolumeSliderWidget(volX, btnY + 4, volWidth, 12);
        addRenderableWidget(volumeSlider);

        // Assign album art button (over the album art thumbnail area)
        assignArtButton = Button.builder(Component.literal("+"), btn -> assignAlbumArt())
                .bounds(panelLeft + 8, npTop + 2, 48, 48).build();
        // These bounds match the album art thumbnail. extractRenderState re-applies them each
        // frame and decides whether the button is visible.
        assignArtButton.setTooltip(Tooltip.create(Component.literal("Assign album art (PNG)")));
        addRenderableWidget(assignArtButton);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        ColorTheme th = theme();

        // Dims the whole game view behind the panel with translucent black.
        graphics.fill(0, 0, width, height, 0x90000000);

        // Border around panel
        graphics.fill(panelLeft - 2, panelTop - 2, panelLeft + panelWidth + 2, panelTop + panelHeight + 2, th.panelBorder());
        // Drawn after the outer border fill, these four strips overwrite its inner ring. The
        // result is a 1-pixel panelBorder edge outside a 1-pixel panelInner edge, with the main
        // fill covering the rest.
        graphics.fill(panelLeft - 1, panelTop - 1, panelLeft + panelWidth + 1, panelTop, th.panelInner()); // top inner
        graphics.fill(panelLeft - 1, panelTop - 1, panelLeft, panelTop + panelHeight + 1, th.panelInner()); // left inner
        graphics.fill(panelLeft + panelWidth, panelTop, panelLeft + panelWidth + 1, panelTop + panelHeight + 1, th.panelInner()); // right inner
        graphics.fill(panelLeft, panelTop + panelHeight, panelLeft + panelWidth + 1, panelTop + panelHeight + 1, th.panelInner()); // bottom inner
        // Main fill
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, th.panelBg());

        // Title bar
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 24, th.titleBarBg());
        // A 1-pixel separator on the last row of the 24-pixel title bar.
        graphics.fill(panelLeft, panelTop + 23, panelLeft + panelWidth, panelTop + 24, th.titleBarBorder());

        boolean isMc = manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT;

        // Title: current source/playlist plus playback mode icon
        String context = isMc ? "♫ Minecraft Soundtrack"
                : manager.isUsingCustomPlaylist() ? "♫ " + manager.getCurrentCustomPlaylist().getName()
                : "♫ Music Library";
        // Suffix showing the active playback mode. SEQUENTIAL falls into default and adds nothing.
        String modeIcon = switch (manager.getConfig().getPlaybackMode()) {
            case SHUFFLE -> " ⇆";
            case REPEAT_ALL -> " ↻";
            case REPEAT_ONE -> " ↻1";
            default -> "";
        };
        String fullTitle = context + modeIcon;
        // Truncate from end if too long (account for left + right buttons)
        int maxTitleWidth = panelWidth - 145;
        // Each pass removes four characters and appends three, so the title shrinks by one
        // character per pass. The loop stops at 4 characters even if the text is still too wide.
        while (font.width(fullTitle) > maxTitleWidth && fullTitle.length() > 4) {
            fullTitle = fullTitle.substring(0, fullTitle.length() - 4) + "...";
        }
        // Left-aligned title with offset for source toggle button
        graphics.text(font, fullTitle, panelLeft + 28, panelTop + 8, th.titleText(), shadow());

        // === Now Playing overlay (bottom of panel) ===
        int npTop = panelTop + panelHeight - 96;
        graphics.fill(panelLeft + 4, npTop - 2, panelLeft + panelWidth - 4, npTop - 1, th.titleBarBorder());

        // Playing means different things per source. The Minecraft source asks VanillaMusicPlayer,
        // while the user library needs the engine to be active and not paused.
        boolean isPlaying = isMc ? VanillaMusicPlayer.getInstance().isPlaying()
                : manager.getEngine().isActive() && !manager.getEngine().isPaused();

        // Album art (left side of Now Playing)
        int artSize = 48;
        int artX = panelLeft + 8;
        int artY = npTop + 2;

        // A Minecraft track counts only while it is playing. A user song still counts when paused,
        // so its art and title stay visible.
        boolean songActive = isMc
                ? VanillaMusicPlayer.getInstance().getCurrentTrack() != null && isPlaying
                : manager.getCurrentSong() != null && (manager.getEngine().isActive() || manager.getEngine().isPaused());

        if (songActive) {
            boolean hasCustomArt = AlbumArtManager.getInstance().hasArt();

            // Try built-in art for MC songs, fallback to custom user art
            Identifier artId = null;
            // Art is chosen in a fallback chain: built-in art for the vanilla track's cover key
            // first, then loaded custom art, then the default image.
            if (isMc) {
                VanillaTrack vt = VanillaMusicPlayer.getInstance().getCurrentTrack();
                if (vt != null) {
                    artId = AlbumArtManager.getBuiltInArt(vt.coverKey());
                }
            }
            if (artId == null && hasCustomArt) {
                artId = AlbumArtManager.ALBUM_ART_ID;
            }
            if (artId == null) {
                artId = AlbumArtManager.DEFAULT_ALBUM_ART;
            }

            // Maps the full texture, with UV from 0 to 1 on both axes, onto the 48-by-48
            // thumbnail.
            graphics.blit(artId, artX, artY, artX + artSize, artY + artSize, 0.0f, 1.0f, 0.0f, 1.0f);

            // Position and show/hide the + button (only for user songs when no custom art)
            assignArtButton.setX(artX);
            assignArtButton.setY(artY);
            assignArtButton.setWidth(artSize);
            assignArtButton.setHeight(artSize);
            // The plus overlay appears only for user-library songs while AlbumArtManager reports
            // no art. hasArt takes no song, so one loaded image hides the overlay for every song.
            assignArtButton.visible = !hasCustomArt && !isMc;

            // Text area (right of album art)
            int textX = artX + artSize + 6;
            // Width left between the text start and an 8-pixel right margin.
            int maxTextWidth = panelLeft + panelWidth - 8 - textX;

            if (isMc) {
                VanillaTrack vt = VanillaMusicPlayer.getInstance().getCurrentTrack();
                if (vt != null) {
                    String npLine = vt.title();
                    // Net one character shorter per pass. A 4-character string becomes "..." and
                    // ends the loop, because length > 3 no longer holds.
                    while (font.width(npLine) > maxTextWidth && npLine.length() > 3) {
                        npLine = npLine.substring(0, npLine.length() - 4) + "...";
                    }
                    graphics.text(font, npLine, textX, artY, th.accent(), shadow());

                    // Vanilla tracks show artist and album on the second line. User songs show
                    // only the artist.
                    String info = vt.artist() + " — " + vt.album();
                    while (font.width(info) > maxTextWidth && info.length() > 3) {
                        info = info.substring(0, info.length() - 4) + "...";
                    }
                    graphics.text(font, info, textX, artY + 11, th.dimText(), shadow());
                }
            } else {
                SongInfo song = manager.getCurrentSong();
                if (song != null) {
                    String songTitle = song.getTitle();
                    while (font.width(songTitle) > maxTextWidth && songTitle.length() > 3) {
                        songTitle = songTitle.substring(0, songTitle.length() - 4) + "...";
                    }
                    graphics.text(font, songTitle, textX, artY, th.accent(), shadow());

                    String info = song.getArtist();
                    while (font.width(info) > maxTextWidth && info.length() > 3) {
                        info = info.substring(0, info.length() - 4) + "...";
                    }
                    graphics.text(font, info, textX, artY + 11, th.dimText(), shadow());
                }
            }
        } else {
            // Hides the overlay so nothing can be clicked over empty art space.
            assignArtButton.visible = false;
            graphics.text(font, "No song playing", panelLeft + 8, npTop + 8, th.accent(), shadow());
        }

        // Update play/pause button
        if (isMc) {
            // Recomputed each frame from real player state, since the play/pause handler only
            // calls togglePlayPause and never sets the label.
            playPauseButton.setMessage(Component.literal(VanillaMusicPlayer.getInstance().isPlaying() ? "⏸" : "▶"));
        } else {
            if (manager.getEngine().isActive() && !manager.getEngine().isPaused()) {
                playPauseButton.setMessage(Component.literal("⏸"));
            } else {
                playPauseButton.setMessage(Component.literal("▶"));
            }
        }

        // Update repeat button icon
        if (manager.getConfig().getPlaybackMode() == MusicPlayerConfig.PlaybackMode.REPEAT_ONE) {
            // Only REPEAT_ONE changes the repeat icon. Shuffle and sequential modes reuse the
            // plain arrow.
            repeatButton.setMessage(Component.literal("↻1"));
        } else {
            repeatButton.setMessage(Component.literal("↻"));
        }

        // Speed button and dropdown (user library only)
        speedButton.visible = !isMc;
        if (!isMc) {
            speedButton.setMessage(Component.literal(formatSpeed(manager.getConfig().getPlaybackSpeed())));
        } else {
            speedDropdownOpen = false;
        }

        // Shuffle/repeat status badge below shuffle and repeat buttons
        MusicPlayerConfig.PlaybackMode activeMode = manager.getConfig().getPlaybackMode();
        // SEQUENTIAL maps to null, which skips the badge.
        String modeText = switch (activeMode) {
            case SHUFFLE -> "Shuffle On";
            case REPEAT_ALL -> "Repeat All";
            case REPEAT_ONE -> "Repeat One";
            default -> null;
        };
        if (modeText != null) {
            int modeX = shuffleButton.getX();
            int modeY = shuffleButton.getY() + shuffleButton.getHeight() + 2;
            // Spans the shuffle and repeat buttons plus their 4-pixel gap: 20 + 20 + 4 = 44
            // pixels.
            int modeW = shuffleButton.getWidth() + repeatButton.getWidth() + 4;
            graphics.fill(modeX, modeY, modeX + modeW, modeY + 10, 0x88000000);
            graphics.centeredText(font, Component.literal(modeText), modeX + modeW / 2, modeY + 1, th.accent());
        }

        // Empty state
        int hintColor = th.dimText();
        // Hints are placed roughly in the vertical middle of the song list area.
        if (isMc) {
            if (manager.getVanillaTracks().isEmpty()) {
                graphics.centeredText(font, "No Minecraft music tracks found",
                        panelLeft + panelWidth / 2, panelTop + 26 + (panelHeight - 120) / 2, hintColor);
            } else if (!searchBox.getValue().isEmpty() && songList.getEntryCount() == 0) {
                graphics.centeredText(font, "No results",
                        panelLeft + panelWidth / 2, panelTop + 26 + (panelHeight - 120) / 2, hintColor);
            }
        } else if (manager.getPlaylist().isEmpty()) {
            // An empty folder path means no folder has been chosen yet, so the hint points to the
            // settings gear instead of reporting missing files.
            String hint = manager.getConfig().getMusicFolderPath().isEmpty()
                    ? "Click ⚙ to set your music folder"
                    : "No MP3/WAV files found in folder";
            graphics.centeredText(font, hint,
                    panelLeft + panelWidth / 2, panelTop + 26 + (panelHeight - 120) / 2, hintColor);
        } else if (!searchBox.getValue().isEmpty() && songList.getEntryCount() == 0) {
            graphics.centeredText(font, "No results",
                    panelLeft + panelWidth / 2, panelTop + 26 + (panelHeight - 120) / 2, hintColor);
        }

        // The base call draws the widgets after the panel background so they appear on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Speed dropdown (rendered last so it draws on top of everything)
        if (speedDropdownOpen) {
            // Drawn after the base call so the popup covers widgets beneath it.
            renderSpeedDropdown(graphics);
        }
    }

    /**
     * Clears the search and rebuilds the entries from the manager. It does nothing until init has
     * created songList.
     */
    public void refreshSongList() {
        if (songList != null) {
            searchBox.setValue("");
            populateSongList();
            songList.setFilter("");
        }
    }

    private void assignAlbumArt() {
        // The file dialog opens in the configured music folder.
        String initialDir = manager.getConfig().getMusicFolderPath();

        // Only allowed while a track is current
        if (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT) {
            VanillaTrack vt = VanillaMusicPlayer.getInstance().getCurrentTrack();
            if (vt == null) return;
        } else {
            SongInfo song = manager.getCurrentSong();
            if (song == null) return;
        }

        // Opens the native single-file picker with no filter patterns. tinyfd returns null when
        // the user cancels.
        String result = TinyFileDialogs.tinyfd_openFileDialog(
                "Select album art PNG", initialDir, (PointerBuffer) null, null, false);

        if (result != null && !result.isEmpty()) {
            // Passes the chosen file to AlbumArtManager without checking its type here.
            AlbumArtManager.getInstance().loadManualArt(new File(result));
        }
    }

    /**
     * Flips the source, then clears the search so the new list starts unfiltered before scrolling
     * to the current track.
     */
    private void toggleSource() {
        if (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT) {
            manager.setCurrentSource(MusicPlayerManager.SongSource.USER);
        } else {
            manager.setCurrentSource(MusicPlayerManager.SongSource.MINECRAFT);
        }
        searchBox.setValue("");
        populateSongList();
        restoreSongListScroll();
    }

    /**
     * Scrolls the list to the manager's current index for the active source.
     */
    private void restoreSongListScroll() {
        if (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT) {
            int vidx = manager.getVanillaIndex();
            if (vidx >= 0) songList.scrollToIndex(vidx);
        } else {
            int idx = manager.getCurrentIndex();
            // The user-library index refers to the unfiltered playlist, so scrolling happens only
            // when the search box is empty.
            if (idx >= 0 && searchBox.getValue().isEmpty()) {
                songList.scrollToIndex(idx);
            }
        }
    }

    /**
     * The Minecraft source wraps each vanilla track in a SongInfo and groups them. The user
     * library passes the manager playlist straight through.
     */
    private void populateSongList() {
        if (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT) {
            List<VanillaTrack> tracks = manager.getVanillaTracks();
            // LinkedHashMap keeps "Music Discs" ahead of "Soundtracks" in the grouped list.
            Map<String, List<SongInfo>> categories = new LinkedHashMap<>();
            List<SongInfo> discs = new ArrayList<>();
            List<SongInfo> soundtracks = new ArrayList<>();
            for (VanillaTrack vt : tracks) {
                SongInfo si = new SongInfo(vt.title(), vt.artist(), vt.id(), SongInfo.SourceType.LOCAL);
                // Only VANILLA_DISC tracks go to discs. Every other source value goes to
                // soundtracks.
                if (vt.trackSource() == PlayableTrack.TrackSource.VANILLA_DISC) {
                    discs.add(si);
                } else {
                    soundtracks.add(si);
                }
            }
            // Empty groups are left out, so no header appears without entries.
            if (!discs.isEmpty()) categories.put("Music Discs", discs);
            if (!soundtracks.isEmpty()) categories.put("Soundtracks", soundtracks);
            songList.setSongsGrouped(categories);
        } else {
            songList.setSongs(manager.getPlaylist());
        }
    }

    /**
     * Shared by drawing and hit-testing so both use the same popup position.
     */
    private int speedDropdownTop() {
        int below = speedButton.getY() + speedButton.getHeight() + 2;
        int dropdownH = SPEED_PRESETS.length * 14;
        // Places the popup below the button if it fits on screen, otherwise above it. For example,
        // with a button at y 200 and height 20, below is 222; a screen shorter than 306 moves the
        // top to 200 - 84 - 2 = 114.
        return (below + dropdownH <= height) ? below : speedButton.getY() - dropdownH - 2;
    }

    private void renderSpeedDropdown(GuiGraphicsExtractor graphics) {
        int dropdownLeft = speedButton.getX();
        int dropdownTop = speedDropdownTop();
        int dropdownWidth = speedButton.getWidth();
        int optionH = 14;
        int dropdownH = SPEED_PRESETS.length * optionH;

        ColorTheme th = theme();
        // Dropdown background with border
        graphics.fill(dropdownLeft - 1, dropdownTop - 1,
                dropdownLeft + dropdownWidth + 1, dropdownTop + dropdownH + 1, th.titleBarBorder());
        graphics.fill(dropdownLeft, dropdownTop,
                dropdownLeft + dropdownWidth, dropdownTop + dropdownH, th.panelBg());

        for (int i = 0; i < SPEED_PRESETS.length; i++) {
            int optY = dropdownTop + i * optionH;
            // Compares floats exactly against the saved speed. Presets picked here store the same
            // float, so they match, and the current speed gets a green tint.
            int bg = SPEED_PRESETS[i] == manager.getConfig().getPlaybackSpeed() ? 0x6000AA00 : 0x30000000;
            graphics.fill(dropdownLeft, optY, dropdownLeft + dropdownWidth, optY + optionH, bg);
            graphics.text(font, formatSpeed(SPEED_PRESETS[i]),
                    dropdownLeft + 2, optY + 2, th.text(), shadow());
        }
    }

    /**
     * Exact preset values get fixed labels. Any other speed uses two decimals in the default
     * locale, so 1.1 shows as "1.10×".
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

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // Only a left click (button 0) is handled while the popup is open. Other buttons pass
        // straight to the base class.
        if (speedDropdownOpen && click.button() == 0) {
            int dropdownLeft = speedButton.getX();
            int dropdownTop = speedDropdownTop();
            int dropdownWidth = speedButton.getWidth();
            int optionH = 14;

            double mouseX = click.x();
            double mouseY = click.y();

            for (int i = 0; i < SPEED_PRESETS.length; i++) {
                int optY = dropdownTop + i * optionH;
                // Both edges are inclusive, so a click on the shared row between two options picks
                // the upper one, which the loop checks first.
                if (mouseX >= dropdownLeft && mouseX <= dropdownLeft + dropdownWidth
                        && mouseY >= optY && mouseY <= optY + optionH) {
                    float speed = SPEED_PRESETS[i];
                    // Saves the speed to the config and applies it to the engine at once, so
                    // playback changes without waiting for another event.
                    manager.getConfig().setPlaybackSpeed(speed);
                    manager.getEngine().setPlaybackSpeed(speed);
                    speedDropdownOpen = false;
                    return true;
                }
            }
            // Any other left click closes the dropdown and is then handled normally, except a
            // click on the speed button, whose toggle would open it again.
            speedDropdownOpen = false;
            if (speedButton.isMouseOver(mouseX, mouseY)) return true;
        }
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses the game only when the config asks for it and a world is loaded.
        return manager.getConfig().isPauseOnOpen() && minecraft != null && minecraft.level != null;
    }

    @Override
    public void onClose() {
        // Clearing the screen returns straight to the game rather than to any screen that opened
        // this one.
        minecraft.gui.setScreen(null);
    }
}
