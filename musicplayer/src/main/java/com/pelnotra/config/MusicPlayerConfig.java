package com.pelnotra.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.pelnotra.DebugLog;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * User settings of the music player, kept in {@code <config dir>/musicplayer.json}.
 *
 * <p>The single instance is loaded on first use. Nothing ever calls a save method: every setter
 * schedules one instead. Saves are debounced, so a value set on every frame (the mini player
 * drag) is written once it has settled. Every accessor locks the instance, so it can be read from
 * any thread.
 */
public class MusicPlayerConfig {

    /** Cycled in declaration order by both settings screens. */
    public enum PlaybackMode { SEQUENTIAL, SHUFFLE, REPEAT_ALL, REPEAT_ONE }

    /** The name is shown as-is on the settings buttons. */
    public enum NowPlayingStyle { WIDGET, ABOVE_HOTBAR, OFF }

    /** BIG has a configurable size; COMPACT is a fixed 180×60 panel. */
    public enum MiniPlayerStyle { BIG, COMPACT }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** A save runs this long after the last change, so a drag writes the file once. */
    private static final long SAVE_DELAY_MS = 500;
    private static final ScheduledExecutorService SAVER = Executors.newSingleThreadScheduledExecutor(r -> {
        // Daemon, so a pending save never keeps the game from exiting; the shutdown hook writes
        // it instead.
        Thread t = new Thread(r, "MusicPlayer config saver");
        t.setDaemon(true);
        return t;
    });
    /** Serialises file writes from the saver thread and the shutdown hook. */
    private static final Object WRITE_LOCK = new Object();

    // Holder idiom: the class loads, and the file is read, on the first getInstance() call.
    private static final class Holder {
        static final MusicPlayerConfig INSTANCE = load();
    }

    // ---- Playback ----
    private float volume = 1.0f;
    private float masterVolume = 1.0f;
    private PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    private float playbackSpeed = 1.0f;
    private boolean stopWhenUnfocused = false;
    private boolean pauseOnOpen = false;
    private boolean pauseOnPauseScreen = false;
    private boolean newUiEnabled = true;

    // ---- Volume control ----
    private boolean duckOnDamage = false;
    private float duckVolume = 0.3f;
    private int duckDurationMs = 1000;
    private float customVolumeKeybindLevel = 0.5f;

    // ---- Display ----
    private NowPlayingStyle nowPlayingStyle = NowPlayingStyle.WIDGET;
    private boolean showNowPlayingToast = true;
    /** 0 means automatic: the screens use their scaled default row height. */
    private int songEntryHeight = 0;
    private boolean miniPlayerEnabled = true;
    private MiniPlayerStyle miniPlayerStyle = MiniPlayerStyle.BIG;
    private String themeId = "dark";

    // ---- Audio ----
    private boolean fadeOnPause = false;
    private int fadeDurationMs = 500;
    private boolean eqEnabled = false;
    /** Five bands in dB, each -12..+12. */
    private float[] eqGains = new float[5];
    /** 0..2, 1 is unity gain. */
    private float preamp = 1.0f;
    private boolean reverbEnabled = false;
    private float reverbWet = 0.3f;

    // ---- Visualizer ----
    private boolean visualizerEnabled = false;
    private boolean miniVisualizerEnabled = true;

    // ---- Layout ----
    private boolean rememberResizing = true;
    /** 0 means not remembered, so the screen computes its default width. */
    private int sidebarWidth = 0;
    private int heroWidth = 0;

    // ---- Library ----
    /** "" means not set. */
    private String musicFolderPath = "";
    private List<String> folderPaths = new ArrayList<>();
    private boolean queuePersistence = false;
    private boolean debugLogsEnabled = false;
    /** File paths, or vanilla track ids for Minecraft rows. Insertion order is kept. */
    private Set<String> likedSongPaths = new LinkedHashSet<>();

    // ---- Mini player (GUI-scaled pixels) ----
    private int miniPlayerX = 10;
    private int miniPlayerY = 10;
    private int miniPlayerWidth = 120;
    private int miniPlayerHeight = 170;

    // Transient, so Gson neither writes nor reads them.
    private transient ScheduledFuture<?> pendingSave;
    private transient boolean changedThisSession;

    private MusicPlayerConfig() {
    }

    /** Never null; the first call reads the file. */
    public static MusicPlayerConfig getInstance() {
        return Holder.INSTANCE;
    }

    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("musicplayer.json");
    }

    /**
     * A missing or unreadable file gives the defaults. Fields absent from the file keep their
     * defaults too, because Gson fills an instance built by the no-arg constructor.
     */
    private static MusicPlayerConfig load() {
        Path file = configFile();
        MusicPlayerConfig config = null;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config = GSON.fromJson(reader, MusicPlayerConfig.class);
            } catch (IOException | JsonParseException e) {
                // DebugLog reads this config, so it cannot be used while the config is loading.
                System.err.println("[MusicPlayer] Could not read " + file + ", using defaults: " + e);
            }
        }
        if (config == null) config = new MusicPlayerConfig();
        // Writes a change made shortly before exit that the debounce has not saved yet.
        MusicPlayerConfig loaded = config;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (loaded.hasChanges()) loaded.save();
        }, "MusicPlayer config shutdown save"));
        return config;
    }

    /** Restarts the debounce timer; the file is written SAVE_DELAY_MS after the last change. */
    private synchronized void changed() {
        changedThisSession = true;
        if (pendingSave != null) pendingSave.cancel(false);
        pendingSave = SAVER.schedule(this::save, SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized boolean hasChanges() {
        return changedThisSession;
    }

    /** The JSON is taken under the instance lock, so it is a consistent snapshot. */
    private void save() {
        String json;
        synchronized (this) {
            pendingSave = null;
            json = GSON.toJson(this);
        }
        synchronized (WRITE_LOCK) {
            Path file = configFile();
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, json, StandardCharsets.UTF_8);
            } catch (IOException e) {
                DebugLog.error("Could not save config to %s: %s", file, e);
            }
        }
    }

    // ==================== Playback ====================

    /** 0..1. */
    public synchronized float getVolume() { return volume; }
    public synchronized void setVolume(float volume) { this.volume = volume; changed(); }

    /** 0..1. */
    public synchronized float getMasterVolume() { return masterVolume; }
    public synchronized void setMasterVolume(float masterVolume) { this.masterVolume = masterVolume; changed(); }

    public synchronized PlaybackMode getPlaybackMode() { return playbackMode; }
    public synchronized void setPlaybackMode(PlaybackMode playbackMode) { this.playbackMode = playbackMode; changed(); }

    /** Stored exactly as given, so the speed dropdown can match its presets with ==. */
    public synchronized float getPlaybackSpeed() { return playbackSpeed; }
    public synchronized void setPlaybackSpeed(float playbackSpeed) { this.playbackSpeed = playbackSpeed; changed(); }

    public synchronized boolean isStopWhenUnfocused() { return stopWhenUnfocused; }
    public synchronized void setStopWhenUnfocused(boolean stopWhenUnfocused) { this.stopWhenUnfocused = stopWhenUnfocused; changed(); }

    public synchronized boolean isPauseOnOpen() { return pauseOnOpen; }
    public synchronized void setPauseOnOpen(boolean pauseOnOpen) { this.pauseOnOpen = pauseOnOpen; changed(); }

    public synchronized boolean isPauseOnPauseScreen() { return pauseOnPauseScreen; }
    public synchronized void setPauseOnPauseScreen(boolean pauseOnPauseScreen) { this.pauseOnPauseScreen = pauseOnPauseScreen; changed(); }

    public synchronized boolean isNewUiEnabled() { return newUiEnabled; }
    public synchronized void setNewUiEnabled(boolean newUiEnabled) { this.newUiEnabled = newUiEnabled; changed(); }

    // ==================== Volume control ====================

    public synchronized boolean isDuckOnDamage() { return duckOnDamage; }
    public synchronized void setDuckOnDamage(boolean duckOnDamage) { this.duckOnDamage = duckOnDamage; changed(); }

    /** 0..1, the volume while ducking. */
    public synchronized float getDuckVolume() { return duckVolume; }
    public synchronized void setDuckVolume(float duckVolume) { this.duckVolume = duckVolume; changed(); }

    /** 500..5000 ms. */
    public synchronized int getDuckDurationMs() { return duckDurationMs; }
    public synchronized void setDuckDurationMs(int duckDurationMs) { this.duckDurationMs = duckDurationMs; changed(); }

    /** 0..1. */
    public synchronized float getCustomVolumeKeybindLevel() { return customVolumeKeybindLevel; }
    public synchronized void setCustomVolumeKeybindLevel(float level) { this.customVolumeKeybindLevel = level; changed(); }

    // ==================== Display ====================

    public synchronized NowPlayingStyle getNowPlayingStyle() { return nowPlayingStyle; }
    public synchronized void setNowPlayingStyle(NowPlayingStyle nowPlayingStyle) { this.nowPlayingStyle = nowPlayingStyle; changed(); }

    public synchronized boolean isShowNowPlayingToast() { return showNowPlayingToast; }
    public synchronized void setShowNowPlayingToast(boolean showNowPlayingToast) { this.showNowPlayingToast = showNowPlayingToast; changed(); }

    /** 0 (automatic) to 36 px. */
    public synchronized int getSongEntryHeight() { return songEntryHeight; }
    public synchronized void setSongEntryHeight(int songEntryHeight) { this.songEntryHeight = songEntryHeight; changed(); }

    public synchronized boolean isMiniPlayerEnabled() { return miniPlayerEnabled; }
    public synchronized void setMiniPlayerEnabled(boolean miniPlayerEnabled) { this.miniPlayerEnabled = miniPlayerEnabled; changed(); }

    public synchronized MiniPlayerStyle getMiniPlayerStyle() { return miniPlayerStyle; }
    public synchronized void setMiniPlayerStyle(MiniPlayerStyle miniPlayerStyle) { this.miniPlayerStyle = miniPlayerStyle; changed(); }

    /** A ColorTheme id; ColorTheme.get maps unknown ids to the dark theme. */
    public synchronized String getThemeId() { return themeId; }
    public synchronized void setThemeId(String themeId) { this.themeId = themeId; changed(); }

    // ==================== Audio ====================

    public synchronized boolean isFadeOnPause() { return fadeOnPause; }
    public synchronized void setFadeOnPause(boolean fadeOnPause) { this.fadeOnPause = fadeOnPause; changed(); }

    /** 200..2000 ms. */
    public synchronized int getFadeDurationMs() { return fadeDurationMs; }
    public synchronized void setFadeDurationMs(int fadeDurationMs) { this.fadeDurationMs = fadeDurationMs; changed(); }

    public synchronized boolean isEqEnabled() { return eqEnabled; }
    public synchronized void setEqEnabled(boolean eqEnabled) { this.eqEnabled = eqEnabled; changed(); }

    /** The five band gains in dB, -12..+12. */
    public synchronized float[] getEqGains() { return eqGains; }
    public synchronized void setEqBand(int band, float gainDb) { eqGains[band] = gainDb; changed(); }

    /** 0..2, shown as value × 50 %. */
    public synchronized float getPreamp() { return preamp; }
    public synchronized void setPreamp(float preamp) { this.preamp = preamp; changed(); }

    public synchronized boolean isReverbEnabled() { return reverbEnabled; }
    public synchronized void setReverbEnabled(boolean reverbEnabled) { this.reverbEnabled = reverbEnabled; changed(); }

    /** 0..1 wet/dry mix. */
    public synchronized float getReverbWet() { return reverbWet; }
    public synchronized void setReverbWet(float reverbWet) { this.reverbWet = reverbWet; changed(); }

    // ==================== Visualizer ====================

    public synchronized boolean isVisualizerEnabled() { return visualizerEnabled; }
    public synchronized void setVisualizerEnabled(boolean visualizerEnabled) { this.visualizerEnabled = visualizerEnabled; changed(); }

    public synchronized boolean isMiniVisualizerEnabled() { return miniVisualizerEnabled; }
    public synchronized void setMiniVisualizerEnabled(boolean miniVisualizerEnabled) { this.miniVisualizerEnabled = miniVisualizerEnabled; changed(); }

    // ==================== Layout ====================

    public synchronized boolean isRememberResizing() { return rememberResizing; }
    public synchronized void setRememberResizing(boolean rememberResizing) { this.rememberResizing = rememberResizing; changed(); }

    /** Forgets the remembered panel widths, so the screen falls back to its defaults. */
    public synchronized void resetLayout() {
        sidebarWidth = 0;
        heroWidth = 0;
        changed();
    }

    public synchronized int getSidebarWidth() { return sidebarWidth; }
    public synchronized void setSidebarWidth(int sidebarWidth) { this.sidebarWidth = sidebarWidth; changed(); }

    public synchronized int getHeroWidth() { return heroWidth; }
    public synchronized void setHeroWidth(int heroWidth) { this.heroWidth = heroWidth; changed(); }

    // ==================== Library ====================

    /** Never null; "" means no folder is set. */
    public synchronized String getMusicFolderPath() { return musicFolderPath; }
    public synchronized void setMusicFolderPath(String musicFolderPath) { this.musicFolderPath = musicFolderPath; changed(); }

    /** The extra source folders of the playlist editor. */
    public synchronized List<String> getFolderPaths() { return folderPaths; }

    /** Copies the list, because the caller keeps editing the one it passes in. */
    public synchronized void setFolderPaths(List<String> folderPaths) {
        this.folderPaths = new ArrayList<>(folderPaths);
        changed();
    }

    public synchronized boolean isQueuePersistence() { return queuePersistence; }
    public synchronized void setQueuePersistence(boolean queuePersistence) { this.queuePersistence = queuePersistence; changed(); }

    /** Read by DebugLog on every call, from any thread. */
    public synchronized boolean isDebugLogsEnabled() { return debugLogsEnabled; }
    public synchronized void setDebugLogsEnabled(boolean debugLogsEnabled) { this.debugLogsEnabled = debugLogsEnabled; changed(); }

    // ==================== Liked songs ====================

    /** In the order the songs were liked. */
    public synchronized Collection<String> getLikedSongPaths() { return likedSongPaths; }

    /** Called for every row on every frame, so it is a hash lookup. */
    public synchronized boolean isLiked(String path) { return likedSongPaths.contains(path); }

    public synchronized void likeSong(String path) {
        if (likedSongPaths.add(path)) changed();
    }

    public synchronized void unlikeSong(String path) {
        if (likedSongPaths.remove(path)) changed();
    }

    // ==================== Mini player ====================
    // The setters run on every frame of a drag or resize; the debounce writes the final value.

    public synchronized int getMiniPlayerX() { return miniPlayerX; }
    public synchronized void setMiniPlayerX(int miniPlayerX) { this.miniPlayerX = miniPlayerX; changed(); }

    public synchronized int getMiniPlayerY() { return miniPlayerY; }
    public synchronized void setMiniPlayerY(int miniPlayerY) { this.miniPlayerY = miniPlayerY; changed(); }

    /** At least 100. */
    public synchronized int getMiniPlayerWidth() { return miniPlayerWidth; }
    public synchronized void setMiniPlayerWidth(int miniPlayerWidth) { this.miniPlayerWidth = miniPlayerWidth; changed(); }

    /** At least 120. */
    public synchronized int getMiniPlayerHeight() { return miniPlayerHeight; }
    public synchronized void setMiniPlayerHeight(int miniPlayerHeight) { this.miniPlayerHeight = miniPlayerHeight; changed(); }
}
