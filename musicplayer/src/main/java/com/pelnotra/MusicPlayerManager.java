package com.pelnotra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.hud.MiniPlayerHud;
import com.pelnotra.hud.NotificationManager;
import com.pelnotra.hud.NowPlayingHud;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

/**
 * The player behind every screen and HUD: the user's library and playlists, the queue and its
 * PlaybackMode, and the per-tick work (focus, ducking, listening time, saved queue, master volume).
 *
 * <p>getInstance is called from MusicManager.tick on the title screen onward, so construction only
 * creates the engine; the library is scanned when a screen first asks (isLoaded) and the saved
 * state is read on the first tick. Everything but the engine's playback thread runs on the client
 * thread.
 */
public class MusicPlayerManager {
    public enum SongSource { USER, MINECRAFT }

    private static final MusicPlayerManager INSTANCE = new MusicPlayerManager();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    // The state file is rewritten at most every 5 s (100 ticks) while listening time grows.
    private static final int SAVE_INTERVAL_TICKS = 100;

    private final AudioEngine engine = new AudioEngine();
    private final Random random = new Random();

    // USER by default: the player opens on the library, and MusicManagerMixin keeps vanilla
    // music quiet while the source is USER.
    private SongSource currentSource = SongSource.USER;
    private boolean loaded = false;
    private List<SongInfo> library = List.of();
    private List<SongInfo> playlist = List.of();
    private Playlist customPlaylist;
    private SongInfo currentSong;
    private int currentIndex = -1;

    // Shuffle: a permutation of playlist indices; entries up to shufflePos have played this round.
    // nextShuffleOrder is the round after this one, made as soon as the queue shows it.
    private List<Integer> shuffleOrder;
    private List<Integer> nextShuffleOrder;
    private int shufflePos = -1;
    private int failedInARow = 0;

    // Per-tick state.
    private boolean stateLoaded = false;
    // The queue read from state.json, restored by the first tick if nothing has played yet.
    private Queue savedQueue;
    private boolean pausedByFocus = false;
    private int lastHurtTime = 0;
    private volatile long duckUntil = 0;
    private float appliedMasterVolume = Float.NaN;
    private long lastTickMs = 0;
    private int ticksSinceSave = 0;
    private boolean stateDirty = false;

    // Listening time per song path, and in total; persisted in state.json.
    private final Map<String, Long> listeningTimes = new LinkedHashMap<>();
    private long totalListeningMs = 0;

    private MusicPlayerManager() {
        // The engine calls back on its own thread when a track ends by itself or fails; the queue
        // moves on the client thread, where the screens and HUDs read it.
        engine.setOnTrackFinished(() -> Minecraft.getInstance().execute(this::onTrackEnded));
        // Writes the place and listening time that the 100-tick save has not written yet.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (stateDirty) saveState();
        }, "MusicPlayer state shutdown save"));
    }

    public static MusicPlayerManager getInstance() {
        return INSTANCE;
    }

    /** "m:ss"; negative times show as 0:00 and minutes never roll into hours. */
    public static String formatTime(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public MusicPlayerConfig getConfig() {
        return MusicPlayerConfig.getInstance();
    }

    public AudioEngine getEngine() {
        return engine;
    }

    public SongSource getCurrentSource() {
        return currentSource;
    }

    /**
     * Only one source plays at a time: switching stops the other one, so the transport buttons
     * and HUDs always describe what is heard.
     */
    public void setCurrentSource(SongSource source) {
        if (source == currentSource) return;
        if (source == SongSource.MINECRAFT) {
            engine.stop();
            saveState();
        } else {
            VanillaMusicPlayer.getInstance().stop();
        }
        pausedByFocus = false;
        currentSource = source;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Rescans the music folder synchronously, since callers refresh their lists right after. The
     * song playing keeps playing and keeps its place if it is still in the list.
     */
    public void reloadLibraryFromDisk() {
        List<SongInfo> songs = new ArrayList<>();
        String folder = getConfig().getMusicFolderPath();
        File dir = new File(folder);
        if (dir.isDirectory()) scanFolder(dir, songs);
        // Sorted by title, as the playlist editor sorts its folder scans.
        songs.sort((a, b) -> a.getTitle().toLowerCase().compareTo(b.getTitle().toLowerCase()));
        library = Collections.unmodifiableList(songs);
        loaded = true;
        DebugLog.info("Library: %d songs in %s", songs.size(), folder);
        if (customPlaylist == null) setPlaylist(library);
    }

    /** Same walk and extensions as the playlist editor's scan in MusicPlayerScreen. */
    private void scanFolder(File dir, List<SongInfo> out) {
        File[] entries = dir.listFiles();
        if (entries == null) return;
        for (File f : entries) {
            if (f.isDirectory()) {
                scanFolder(f, out);
            } else {
                String lower = f.getName().toLowerCase();
                if (lower.endsWith(".mp3") || lower.endsWith(".wav")
                    || lower.endsWith(".flac") || lower.endsWith(".m4a") || lower.endsWith(".aac")) {
                    out.add(SongInfo.fromFile(f));
                }
            }
        }
    }

    /** Sets the folder and reloads; the main library becomes the play list. */
    public void setMusicFolder(String path) {
        getConfig().setMusicFolderPath(path);
        customPlaylist = null;
        reloadLibraryFromDisk();
    }

    /** The current USER play list: the main library or the loaded custom playlist. */
    public List<SongInfo> getPlaylist() {
        return playlist;
    }

    /** The whole library, whatever playlist is loaded. */
    public List<SongInfo> getCachedEditAllSongs() {
        return library;
    }

    public List<VanillaTrack> getVanillaTracks() {
        return VanillaMusicPlayer.getInstance().getTracks();
    }

    /**
     * Row of the current vanilla track in the screens' grouped list, which the callers scroll to:
     * discs first, then soundtracks, each group under a header row. -1 when none plays.
     */
    public int getVanillaIndex() {
        VanillaMusicPlayer vmp = VanillaMusicPlayer.getInstance();
        List<VanillaTrack> tracks = vmp.getTracks();
        int index = vmp.getCurrentIndex();
        if (index < 0) return -1;
        VanillaTrack current = tracks.get(index);
        int discs = 0;
        int discRow = -1;
        int soundtrackRow = -1;
        int soundtracks = 0;
        for (VanillaTrack t : tracks) {
            if (t.trackSource() == PlayableTrack.TrackSource.VANILLA_DISC) {
                if (t == current) discRow = discs;
                discs++;
            } else {
                if (t == current) soundtrackRow = soundtracks;
                soundtracks++;
            }
        }
        if (discRow >= 0) return 1 + discRow;
        return (discs > 0 ? 1 + discs : 0) + 1 + soundtrackRow;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public SongInfo getCurrentSong() {
        return currentSong;
    }

    public boolean isUsingCustomPlaylist() {
        return customPlaylist != null;
    }

    public Playlist getCurrentCustomPlaylist() {
        return customPlaylist;
    }

    /**
     * Makes the playlist the USER play list, switching to the user's source. Also used to refresh
     * after songs were added or removed, so the song playing is never interrupted; it keeps its
     * place if it is listed.
     */
    public void loadCustomPlaylist(Playlist pl) {
        setCurrentSource(SongSource.USER);
        customPlaylist = pl;
        setPlaylist(new ArrayList<>(pl.getSongs()));
    }

    public void switchToMainLibrary() {
        customPlaylist = null;
        setPlaylist(library);
    }

    /**
     * "Liked Songs" from the liked paths: library songs, other files that still exist, and vanilla
     * track ids (liked in the Minecraft list).
     */
    public Playlist buildLikedSongsPlaylist() {
        Playlist liked = new LikedSongs();
        Map<String, SongInfo> byPath = new java.util.HashMap<>();
        for (SongInfo s : library) byPath.put(s.getPath(), s);
        for (String path : getConfig().getLikedSongPaths()) {
            SongInfo song = byPath.get(path);
            if (song == null && new File(path).isFile()) song = SongInfo.fromFile(new File(path));
            if (song == null) {
                for (VanillaTrack t : getVanillaTracks()) {
                    if (t.id().equals(path)) song = new SongInfo(t.title(), t.artist(), t.id(), SongInfo.SourceType.VANILLA);
                }
            }
            if (song != null) liked.addSong(song);
        }
        return liked;
    }

    /** The Liked Songs view: the likes shown as a playlist, never saved as one (see PlaylistManager.savePlaylist). */
    static class LikedSongs extends Playlist {
        LikedSongs() {
            super("Liked Songs");
        }
    }

    private void setPlaylist(List<SongInfo> songs) {
        playlist = songs;
        currentIndex = indexOf(currentSong);
        shuffleOrder = null;
        nextShuffleOrder = null;
    }

    private int indexOf(SongInfo song) {
        if (song == null) return -1;
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i).getPath().equals(song.getPath())) return i;
        }
        return -1;
    }

    /** Plays getPlaylist().get(index) on the engine; a vanilla entry (liked) goes to the Minecraft player. */
    public void playSong(int index) {
        if (index < 0 || index >= playlist.size()) return;
        SongInfo song = playlist.get(index);
        if (song.getSource() == SongInfo.SourceType.VANILLA) {
            playVanillaTrackById(song.getPath());
            return;
        }
        setCurrentSource(SongSource.USER);
        currentSong = song;
        currentIndex = index;
        syncShuffle(index);
        pausedByFocus = false;
        syncEngine();
        engine.play(new File(song.getPath()));
        onSongStarted(song);
    }

    /** The engine follows the config even when a settings screen changed it without telling it. */
    private void syncEngine() {
        engine.setVolume(getConfig().getVolume());
        engine.setPlaybackSpeed(getConfig().getPlaybackSpeed());
    }

    /** Album art and the now-playing displays chosen in the settings. */
    private void onSongStarted(SongInfo song) {
        AlbumArtManager.getInstance().loadForSong(new File(song.getPath()));
        MusicPlayerConfig cfg = getConfig();
        if (cfg.isShowNowPlayingToast()) NotificationManager.showNowPlaying(song);
        switch (cfg.getNowPlayingStyle()) {
            case WIDGET -> MiniPlayerHud.triggerSlideIn();
            case ABOVE_HOTBAR -> NowPlayingHud.show(song);
        }
        saveState();
    }

    public void playVanillaTrackById(String id) {
        setCurrentSource(SongSource.MINECRAFT);
        VanillaMusicPlayer.getInstance().playById(id);
    }

    public void nextTrack() {
        if (currentSource == SongSource.MINECRAFT) {
            VanillaMusicPlayer.getInstance().next();
            return;
        }
        advance(getConfig().getPlaybackMode());
    }

    /**
     * Moves on by the mode: sequential stops after the last song, repeat-all wraps, repeat-one
     * replays, shuffle takes the next song of its order.
     */
    private void advance(MusicPlayerConfig.PlaybackMode mode) {
        if (!loaded) reloadLibraryFromDisk();
        int size = playlist.size();
        if (size == 0) return;
        int next;
        switch (mode) {
            case REPEAT_ONE -> next = currentIndex >= 0 ? currentIndex : 0;
            case REPEAT_ALL -> next = (currentIndex + 1) % size;
            case SHUFFLE -> {
                ensureShuffleOrder();
                if (shufflePos + 1 >= shuffleOrder.size()) {
                    // The round is done: the next one starts, already shown by the queue.
                    shuffleOrder = nextShuffleOrder != null ? nextShuffleOrder : newShuffleOrder();
                    nextShuffleOrder = null;
                    shufflePos = -1;
                }
                next = shuffleOrder.get(shufflePos + 1);
            }
            default -> next = currentIndex + 1 < size ? currentIndex + 1 : -1;
        }
        if (next < 0) {
            engine.stop();
            saveState();
            return;
        }
        playSong(next);
    }

    public void previousTrack() {
        if (currentSource == SongSource.MINECRAFT) {
            VanillaMusicPlayer.getInstance().previous();
            return;
        }
        if (!loaded) reloadLibraryFromDisk();
        int size = playlist.size();
        if (size == 0) return;
        int prev;
        switch (getConfig().getPlaybackMode()) {
            case REPEAT_ONE -> prev = currentIndex >= 0 ? currentIndex : 0;
            case REPEAT_ALL -> prev = currentIndex <= 0 ? size - 1 : currentIndex - 1;
            case SHUFFLE -> {
                ensureShuffleOrder();
                // Back through the songs this round has played; the first one replays.
                if (shufflePos > 0) shufflePos--;
                prev = shufflePos >= 0 ? shuffleOrder.get(shufflePos) : shuffleOrder.get(0);
            }
            default -> prev = Math.max(0, currentIndex - 1);
        }
        playSong(prev);
    }

    /** Pause ⇄ resume; with nothing loaded it starts the current song, or the first one. */
    public void togglePlayPause() {
        if (currentSource == SongSource.MINECRAFT) {
            VanillaMusicPlayer.getInstance().togglePause();
            return;
        }
        pausedByFocus = false;
        if (engine.isActive()) {
            engine.togglePause();
            saveState();
            return;
        }
        if (!loaded) reloadLibraryFromDisk();
        if (playlist.isEmpty()) return;
        if (currentIndex >= 0) {
            playSong(currentIndex);
        } else if (getConfig().getPlaybackMode() == MusicPlayerConfig.PlaybackMode.SHUFFLE) {
            ensureShuffleOrder();
            playSong(shuffleOrder.get(0));
        } else {
            playSong(0);
        }
    }

    /** The K key: stops the current source's player. */
    public void stop() {
        if (currentSource == SongSource.MINECRAFT) {
            VanillaMusicPlayer.getInstance().stop();
            return;
        }
        pausedByFocus = false;
        engine.stop();
        saveState();
    }

    /** Stores the mode and starts a new shuffle order. Settings screens may also set it directly. */
    public void setPlaybackMode(MusicPlayerConfig.PlaybackMode mode) {
        getConfig().setPlaybackMode(mode);
        shuffleOrder = null;
        nextShuffleOrder = null;
    }

    /** Up to max songs in the order they will play, as nextTrack would take them. */
    public List<SongInfo> getUpNextQueue(int max) {
        List<SongInfo> out = new ArrayList<>();
        int size = playlist.size();
        if (size == 0) return out;
        switch (getConfig().getPlaybackMode()) {
            case REPEAT_ONE -> {
                if (currentIndex >= 0) out.add(playlist.get(currentIndex));
            }
            case REPEAT_ALL -> {
                int count = currentIndex < 0 ? size : size - 1;
                for (int k = 1; k <= count && out.size() < max; k++) {
                    out.add(playlist.get((currentIndex + k + size) % size));
                }
            }
            case SHUFFLE -> {
                ensureShuffleOrder();
                for (int i = shufflePos + 1; i < shuffleOrder.size() && out.size() < max; i++) {
                    out.add(playlist.get(shuffleOrder.get(i)));
                }
                if (out.size() < max) {
                    if (nextShuffleOrder == null) nextShuffleOrder = newShuffleOrder();
                    for (int i = 0; i < nextShuffleOrder.size() && out.size() < max; i++) {
                        out.add(playlist.get(nextShuffleOrder.get(i)));
                    }
                }
            }
            default -> {
                for (int i = currentIndex + 1; i < size && out.size() < max; i++) out.add(playlist.get(i));
            }
        }
        return out;
    }

    /** The shuffle order for the current play list, made with the current song first. */
    private void ensureShuffleOrder() {
        int size = playlist.size();
        boolean stale = shuffleOrder == null || shuffleOrder.size() != size
            || (currentIndex >= 0 && (shufflePos < 0 || shuffleOrder.get(shufflePos) != currentIndex));
        if (!stale) return;
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) order.add(i);
        Collections.shuffle(order, random);
        if (currentIndex >= 0) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
            shufflePos = 0;
        } else {
            shufflePos = -1;
        }
        shuffleOrder = order;
        nextShuffleOrder = null;
    }

    /** A new round, whose first song is not the one the last round ends with. */
    private List<Integer> newShuffleOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) order.add(i);
        Collections.shuffle(order, random);
        int last = shuffleOrder.get(shuffleOrder.size() - 1);
        if (order.size() > 1 && order.get(0) == last) Collections.swap(order, 0, 1 + random.nextInt(order.size() - 1));
        return order;
    }

    /**
     * Keeps the shuffle order true to what plays: a song picked by hand moves up to the current
     * place, so no song of the round repeats before the round is done.
     */
    private void syncShuffle(int index) {
        if (shuffleOrder == null || shuffleOrder.size() != playlist.size()) return;
        int p = shuffleOrder.indexOf(index);
        if (p < 0 || p == shufflePos) return;
        shuffleOrder.remove(p);
        if (p < shufflePos) shufflePos--;
        shuffleOrder.add(shufflePos + 1, index);
        shufflePos++;
    }

    /** 0–1 through the current track of the current source. */
    public float getProgress() {
        long pos, dur;
        if (currentSource == SongSource.MINECRAFT) {
            VanillaMusicPlayer vmp = VanillaMusicPlayer.getInstance();
            pos = vmp.getElapsedMs();
            dur = vmp.getDurationMs();
        } else {
            pos = engine.getPositionMs();
            dur = engine.getDurationMs();
        }
        if (dur <= 0) return 0f;
        return Math.max(0f, Math.min(1f, (float) pos / dur));
    }

    /** 1.0 normally; the duck volume while ducking after damage. Read by the engine's thread. */
    public float getDuckLevel() {
        return System.currentTimeMillis() < duckUntil ? getConfig().getDuckVolume() : 1.0f;
    }

    public Map<String, Long> getListeningTimes() {
        return Collections.unmodifiableMap(listeningTimes);
    }

    public long getTotalListeningMs() {
        return totalListeningMs;
    }

    /**
     * A track ended by itself or failed (on the client thread). A failed file is skipped to the
     * next song whatever the mode, until every song of the list has failed in a row.
     */
    private void onTrackEnded() {
        if (currentSource != SongSource.USER || engine.isActive()) return;
        if (engine.lastPlayFailed()) {
            failedInARow++;
            if (failedInARow >= playlist.size()) {
                DebugLog.warn("No song of the list could be played");
                failedInARow = 0;
                return;
            }
            MusicPlayerConfig.PlaybackMode mode = getConfig().getPlaybackMode();
            advance(mode == MusicPlayerConfig.PlaybackMode.REPEAT_ONE ? MusicPlayerConfig.PlaybackMode.REPEAT_ALL : mode);
        } else {
            failedInARow = 0;
            advance(getConfig().getPlaybackMode());
        }
    }

    /** Per-tick work; MusicPlayerMod calls it on every END_CLIENT_TICK. */
    public void tick(Minecraft client) {
        loadState();
        MusicPlayerConfig cfg = getConfig();
        long now = System.currentTimeMillis();

        // Settings screens only change the config, so the values are applied from here.
        float master = cfg.getMasterVolume();
        if (master != appliedMasterVolume) {
            appliedMasterVolume = master;
            client.getSoundManager().updateSourceVolume(SoundSource.MASTER, master);
        }
        syncEngine();
        if (savedQueue != null) {
            Queue q = savedQueue;
            savedQueue = null;
            if (cfg.isQueuePersistence() && currentSong == null && !engine.isActive()) restoreQueue(q);
        }

        // Stop when unfocused: pause while the window is inactive, and resume only what this paused.
        boolean userSource = currentSource == SongSource.USER;
        VanillaMusicPlayer vmp = VanillaMusicPlayer.getInstance();
        if (!client.isWindowActive()) {
            if (cfg.isStopWhenUnfocused() && !pausedByFocus) {
                if (userSource && engine.isActive() && !engine.isPaused()) {
                    engine.togglePause();
                    pausedByFocus = true;
                } else if (!userSource && vmp.isPlaying()) {
                    vmp.togglePause();
                    pausedByFocus = true;
                }
            }
        } else if (pausedByFocus) {
            pausedByFocus = false;
            if (userSource && engine.isPaused()) engine.togglePause();
            else if (!userSource && vmp.isPaused()) vmp.togglePause();
        }

        // Duck on damage: a new hit (hurtTime rising) lowers the volume for the duck time.
        int hurt = client.player != null ? client.player.hurtTime : 0;
        if (hurt > lastHurtTime && cfg.isDuckOnDamage()) {
            duckUntil = now + cfg.getDuckDurationMs();
        }
        lastHurtTime = hurt;

        // Listening time counts while a user song is heard.
        if (lastTickMs > 0 && userSource && currentSong != null && engine.isActive() && !engine.isPaused()) {
            long delta = Math.min(1000, now - lastTickMs);
            listeningTimes.merge(currentSong.getPath(), delta, Long::sum);
            totalListeningMs += delta;
            stateDirty = true;
        }
        lastTickMs = now;
        if (++ticksSinceSave >= SAVE_INTERVAL_TICKS && stateDirty) saveState();

        vmp.tick();
    }

    // ── state.json: listening stats and the saved queue ─────────────────────

    /** What state.json holds. */
    private static class State {
        Map<String, Long> listening = new LinkedHashMap<>();
        long totalMs;
        Queue queue;
    }

    private static class Queue {
        String path;
        long positionMs;
        String playlist;
    }

    private static Path statePath() {
        return FabricLoader.getInstance().getConfigDir().resolve("musicplayer").resolve("state.json");
    }

    /** Reads state.json once: the stats, and the queue the first tick restores. */
    private void loadState() {
        if (stateLoaded) return;
        stateLoaded = true;
        Path file = statePath();
        if (!Files.isRegularFile(file)) return;
        State state;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            state = GSON.fromJson(r, State.class);
        } catch (Exception e) {
            DebugLog.error("Could not read " + file, e);
            return;
        }
        if (state == null) return;
        listeningTimes.putAll(state.listening);
        totalListeningMs = state.totalMs;
        savedQueue = state.queue;
    }

    /** With Save Queue on, the saved song is loaded paused at its position. */
    private void restoreQueue(Queue q) {
        File file = new File(q.path);
        if (!file.isFile()) return;
        if (!loaded) reloadLibraryFromDisk();
        if (q.playlist != null) {
            for (Playlist pl : PlaylistManager.getInstance().getPlaylists()) {
                if (pl.getName().equals(q.playlist)) {
                    loadCustomPlaylist(pl);
                    break;
                }
            }
        }
        SongInfo song = SongInfo.fromFile(file);
        currentSong = song;
        currentIndex = indexOf(song);
        engine.play(file, q.positionMs, true);
        AlbumArtManager.getInstance().loadForSong(file);
        DebugLog.info("Restored queue: %s at %s", song.getTitle(), formatTime(q.positionMs));
    }

    /** Writes stats and, with Save Queue on, the current song and position. */
    private void saveState() {
        loadState();
        ticksSinceSave = 0;
        stateDirty = false;
        State state = new State();
        state.listening.putAll(listeningTimes);
        state.totalMs = totalListeningMs;
        if (getConfig().isQueuePersistence() && currentSong != null) {
            state.queue = new Queue();
            state.queue.path = currentSong.getPath();
            state.queue.positionMs = engine.isActive() ? engine.getPositionMs() : 0;
            state.queue.playlist = customPlaylist != null ? customPlaylist.getName() : null;
        }
        Path file = statePath();
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(state, w);
            }
        } catch (Exception e) {
            DebugLog.error("Could not save " + file, e);
        }
    }
}
