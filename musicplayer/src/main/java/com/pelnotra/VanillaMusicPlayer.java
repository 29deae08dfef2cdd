package com.pelnotra;

import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.player.FixedSoundInstance;
import com.pelnotra.player.SoundThreadExecutor;
import com.pelnotra.player.SoundtrackRegistry;
import com.pelnotra.player.SoundtrackStateManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;

/**
 * Plays the game's own music on the MINECRAFT source: one exact variant at a time, with pause,
 * seek, volume and moving on by the playback mode. While no track of its own is loaded, vanilla's
 * background track (SoundtrackStateManager's auto track) is reported as the current one, so the HUD
 * and the player show what Minecraft plays.
 */
public class VanillaMusicPlayer {
    private static VanillaMusicPlayer instance;
    /** One client tick at 20 ticks a second. */
    private static final long TICK_MS = 50;

    private final Random random = new Random();

    private VanillaTrack currentTrack;
    private SoundInstance currentInstance;
    private boolean paused = false;
    /**
     * Played ms of the current track, counted in client ticks (as the sound engine counts a
     * channel's playing time) so it never runs while paused; set by seeks.
     */
    private long elapsedMs = 0;
    /** Last gain given to the channel, so tick only pushes changes. */
    private float appliedVolume = -1f;

    private VanillaMusicPlayer() {}

    public static synchronized VanillaMusicPlayer getInstance() {
        if (instance == null) {
            instance = new VanillaMusicPlayer();
        }
        return instance;
    }

    /**
     * Discovery marks itself done even when it finds nothing, so it waits until the sound manager
     * has loaded the sound events. The registry keeps the result until resetDiscovery. The order
     * is the screens' list: discs first, then soundtracks, each in the registry's order.
     */
    public List<VanillaTrack> getTracks() {
        if (Minecraft.getInstance().getSoundManager().getAvailableSounds().isEmpty()) return List.of();
        List<VanillaTrack> tracks = new ArrayList<>(SoundtrackRegistry.getInstance().discoverTracks());
        tracks.sort(Comparator.comparing(t -> t.trackSource() != PlayableTrack.TrackSource.VANILLA_DISC));
        return tracks;
    }

    public void play(VanillaTrack track) {
        playTrack(track);
    }

    /** id is VanillaTrack.id(), the resolved variant key such as "minecraft:music/game/piano2". */
    public boolean playById(String id) {
        for (VanillaTrack t : getTracks()) {
            if (t.id().equals(id)) return playTrack(t);
        }
        DebugLog.info("VanillaMusicPlayer.playById: no track %s", id);
        return false;
    }

    private boolean playTrack(VanillaTrack track) {
        // A variant that failed lately is skipped until the registry's back-off (30 s) runs out.
        if (SoundtrackRegistry.getInstance().isVariantFailed(track.resolvedSoundId())) {
            DebugLog.info("VanillaMusicPlayer: %s failed recently, skipped", track.id());
            return false;
        }
        return start(track, 0);
    }

    /**
     * Starts the exact variant at positionMs. The user's song and vanilla's background track are
     * stopped first, so only one thing plays.
     */
    private boolean start(VanillaTrack track, long positionMs) {
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        if (currentInstance != null) sm.stop(currentInstance);
        currentInstance = null;
        currentTrack = null;
        AudioEngine eng = MusicPlayerManager.getInstance().getEngine();
        if (eng.isActive()) eng.stop();
        SoundtrackStateManager.getInstance().stopAutoMusic();

        FixedSoundInstance inst = new FixedSoundInstance(track.soundId(), track.resolvedSoundId());
        sm.play(inst);
        if (!sm.isActive(inst)) {
            // The engine could not play it. The variant backs off, and so does the event when the
            // variant is its only one, so neither is picked again for 30 s.
            SoundtrackRegistry reg = SoundtrackRegistry.getInstance();
            reg.markVariantFailed(track.resolvedSoundId());
            if (!reg.hasMultipleVariants(track.soundId())) reg.markTrackFailed(track.soundId());
            DebugLog.error("VanillaMusicPlayer: %s failed to start", track.id());
            syncState();
            return false;
        }
        currentTrack = track;
        currentInstance = inst;
        paused = false;
        elapsedMs = positionMs;
        syncState();
        applyVolume(targetVolume());
        if (positionMs > 0) seekInstance(positionMs);
        DebugLog.info("VanillaMusicPlayer: playing %s (%s) at %d ms", track.id(), track.title(), positionMs);
        return true;
    }

    public void togglePause() {
        if (currentInstance == null) {
            // Idle: pausing vanilla's own track takes it over as this player's track, anything
            // else starts the first track.
            if (!adoptAutoTrack()) {
                List<VanillaTrack> tracks = getTracks();
                if (!tracks.isEmpty()) playTrack(tracks.get(0));
                return;
            }
        }
        if (!paused) {
            paused = true;
            SoundThreadExecutor.getInstance().pause(currentInstance);
            syncState();
            return;
        }
        if (!Minecraft.getInstance().getSoundManager().isActive(currentInstance)) {
            // Stopped while paused (the pause screen stops vanilla's currentMusic, which an adopted
            // track still is): play it again from where it was.
            start(currentTrack, elapsedMs);
            return;
        }
        paused = false;
        appliedVolume = targetVolume();
        SoundThreadExecutor.getInstance().resume(currentInstance, appliedVolume);
        syncState();
    }

    /**
     * Makes the playing auto track this player's own, without restarting it: its instance, place
     * and name carry over, and from then on it pauses, seeks and moves on like a manual track.
     */
    private boolean adoptAutoTrack() {
        SoundtrackStateManager ssm = SoundtrackStateManager.getInstance();
        VanillaTrack auto = ssm.getAutoTrack();
        if (auto == null || !ssm.isAutoPlaying()) return false;
        currentTrack = auto;
        currentInstance = ssm.getAutoInstance();
        elapsedMs = ssm.getAutoElapsedMs();
        paused = false;
        appliedVolume = -1f;
        ssm.clearAutoMusic();
        syncState();
        return true;
    }

    /** Stops this player's track and vanilla's background track. */
    public void stop() {
        if (currentInstance != null) {
            Minecraft.getInstance().getSoundManager().stop(currentInstance);
        }
        currentInstance = null;
        currentTrack = null;
        paused = false;
        elapsedMs = 0;
        syncState();
        SoundtrackStateManager.getInstance().stopAutoMusic();
    }

    /**
     * Manual "playing" means a track is loaded, paused or not: MusicManagerMixin brings vanilla
     * music back about 100 ticks after it turns false, which must also happen for a track stopped
     * while paused.
     */
    private void syncState() {
        SoundtrackStateManager.getInstance().setManualState(currentInstance != null,
                currentInstance != null && paused);
    }

    /** The user's skip: moves on by the mode, but always plays something (no stop at the end). */
    public void next() {
        advance(false);
    }

    public void previous() {
        List<VanillaTrack> tracks = getTracks();
        int idx = getCurrentIndex();
        for (int tries = 0; tries < tracks.size(); tries++) {
            idx = idx <= 0 ? tracks.size() - 1 : idx - 1;
            if (playTrack(tracks.get(idx))) return;
        }
    }

    /**
     * Picks the next track by the playback mode and starts it, skipping variants in back-off.
     * ended is true when the current track finished by itself: only then does REPEAT_ONE replay it
     * and SEQUENTIAL stop after the last.
     */
    private void advance(boolean ended) {
        List<VanillaTrack> tracks = getTracks();
        MusicPlayerConfig.PlaybackMode mode = MusicPlayerConfig.getInstance().getPlaybackMode();
        int idx = getCurrentIndex();
        for (int tries = 0; tries < tracks.size(); tries++) {
            if (ended && mode == MusicPlayerConfig.PlaybackMode.REPEAT_ONE && idx >= 0 && tries == 0) {
                // Same index again; if it fails to start, the loop moves on.
            } else if (mode == MusicPlayerConfig.PlaybackMode.SHUFFLE && tracks.size() > 1) {
                // A random track other than the current one
                if (idx < 0) {
                    idx = random.nextInt(tracks.size());
                } else {
                    int r = random.nextInt(tracks.size() - 1);
                    idx = r >= idx ? r + 1 : r;
                }
            } else {
                idx++;
                if (idx >= tracks.size()) {
                    if (ended && mode == MusicPlayerConfig.PlaybackMode.SEQUENTIAL) break;
                    idx = 0;
                }
            }
            if (playTrack(tracks.get(idx))) return;
        }
        // The end of the list in SEQUENTIAL, or nothing could start. Manual playing turns false
        // here, so MusicManagerMixin brings vanilla music back about 100 ticks later.
        stop();
    }

    public void seek(long positionMs) {
        if (currentInstance == null && !adoptAutoTrack()) return;
        elapsedMs = positionMs;
        seekInstance(elapsedMs);
    }

    /**
     * Swaps the channel's stream for the decoded audio from positionMs. Decoding runs off the
     * client thread; the swap and the clock reset happen back on it, if the track is still the same.
     * A paused track stays paused.
     */
    private void seekInstance(long positionMs) {
        SoundInstance inst = currentInstance;
        SoundtrackStateManager.getInstance().decodeFrom(currentTrack, positionMs, stream -> {
            if (inst != currentInstance) return;
            SoundThreadExecutor.getInstance().seek(inst, stream, !paused);
            elapsedMs = positionMs;
        });
    }

    private float targetVolume() {
        MusicPlayerConfig cfg = MusicPlayerConfig.getInstance();
        return cfg.getVolume() * cfg.getMasterVolume();
    }

    private void applyVolume(float volume) {
        appliedVolume = volume;
        SoundThreadExecutor.getInstance().setVolume(currentInstance, volume);
    }

    /**
     * Every client tick (from MusicPlayerManager.tick). A track that is no longer active while
     * not paused has ended, so the next one starts by the mode. Volume changes made in the config
     * alone (settings sliders) reach the channel here.
     */
    public void tick() {
        SoundtrackStateManager.getInstance().tick();
        if (currentInstance == null) return;
        if (!paused && !Minecraft.getInstance().getSoundManager().isActive(currentInstance)) {
            DebugLog.info("VanillaMusicPlayer: %s ended", currentTrack.id());
            advance(true);
            return;
        }
        if (!paused) elapsedMs += TICK_MS;
        float target = targetVolume();
        if (!paused && target != appliedVolume) applyVolume(target);
    }

    public VanillaTrack getCurrentTrack() {
        if (currentTrack != null) return currentTrack;
        return SoundtrackStateManager.getInstance().getAutoTrack();
    }

    /** False while paused. Vanilla's own track counts while it plays. */
    public boolean isPlaying() {
        if (currentInstance != null) return !paused;
        return SoundtrackStateManager.getInstance().isAutoPlaying();
    }

    public boolean isPaused() {
        return currentInstance != null && paused;
    }

    /**
     * Playing time of the current track (pauses excluded, seeks included), capped at its length,
     * so 0 without a track.
     */
    public long getElapsedMs() {
        long ms = currentInstance != null ? elapsedMs : SoundtrackStateManager.getInstance().getAutoElapsedMs();
        return Math.min(ms, getDurationMs());
    }

    public long getDurationMs() {
        VanillaTrack t = getCurrentTrack();
        return t != null ? t.durationSeconds() * 1000L : 0;
    }

    /** Index of the current track in getTracks(), or -1. */
    public int getCurrentIndex() {
        VanillaTrack t = getCurrentTrack();
        return t != null ? getTracks().indexOf(t) : -1;
    }
}
