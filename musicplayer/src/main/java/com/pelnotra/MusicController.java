/*
 * Plays the mod's own fixed track list through the game's sound manager, with all state in static
 * fields. The sound-event and identifier lists are built once, lazily and in the same order, so
 * one index names the same track in both. playIndex is the only path that starts a sound. Pause
 * stops the sound but keeps the index, so resuming restarts the track from its beginning. Stop,
 * and tick when a track ends, clear the index and zero the vanilla music manager's next-song
 * delay; tick must run every client tick to notice the end.
 */
package com.pelnotra;

import com.pelnotra.mixin.MusicManagerAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class MusicController {

    /**
     * True from playIndex until stop or tick clears it, and still true while paused.
     */
    public static boolean isManuallyPlaying = false;

    /**
     * Null whenever nothing is sounding, including while paused.
     */
    private static SoundInstance currentInstance = null;
    /**
     * -1 when no track is selected; kept while paused so resume knows what to replay.
     */
    private static int currentTrackIndex = -1;
    private static boolean isPaused = false;

    // Populated lazily on first access
    private static List<SoundEvent> trackList = null;
    /**
     * Filled alongside trackList, so equal indices match.
     */
    private static List<Identifier> trackIds = null;

    /**
     * This order fixes every track index; each entry becomes a path under MOD_ID.
     */
    private static final String[] SONG_IDS = {
        "a_familiar_room", "an_ordinary_day", "ancestry", "below_and_above",
        "broken_clocks", "bromeliad", "clark", "comforting_memories",
        "crescent_dunes", "danny", "deeper", "dry_hands",
        "echo_in_the_wind", "eld_unknown", "endless", "featherfall",
        "fireflies", "floating_dream", "haggstrom", "infinite_amethyst",
        "key", "komorebi", "left_to_bloom", "lilypad",
        "living_mice", "mice_on_venus", "minecraft", "one_more_day",
        "os_piano", "oxygene", "pokopoko", "puzzlebox",
        "stand_tall", "subwoofer_lullaby", "sweden", "watcher",
        "wet_hands", "yakusoku",
        "aria_math", "biome_fest", "blind_spots", "dreiton",
        "haunt_muskie", "taswell",
        "alpha", "boss", "the_end",
        "ballad_of_the_cats", "concrete_halls", "dead_voxel", "warmth",
        "chrysopoeia", "rubedo",
        "so_below", "aerie", "firebugs", "labyrinthine",
        "axolotl", "dragon_fish", "shuniji",
        "beginning_2", "floating_trees",
        "moog_city_2", "mutation"
    };

    /**
     * A non-null trackList marks both lists as built.
     */
    public static void ensureTracksLoaded() {
        if (trackList != null) return;
        trackList = new ArrayList<>();
        trackIds = new ArrayList<>();
        for (String songId : SONG_IDS) {
            Identifier id = Identifier.fromNamespaceAndPath(MusicPlayerMod.MOD_ID, songId);
            trackIds.add(id);
            trackList.add(SoundEvent.createVariableRangeEvent(id));
        }
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public static List<SoundEvent> getTracks() {
        ensureTracksLoaded();
        return trackList;
    }

    public static List<Identifier> getTrackIds() {
        ensureTracksLoaded();
        return trackIds;
    }

    /**
     * Out-of-range indices are ignored without touching the current state.
     */
    public static void playIndex(int index) {
        ensureTracksLoaded();
        if (index < 0 || index >= trackList.size()) return;

        // Without this the old sound keeps playing and its instance is lost, so stop could no
        // longer reach it.
        stopInternal();

        currentTrackIndex = index;
        currentInstance = SimpleSoundInstance.forMusic(trackList.get(index));
        isManuallyPlaying = true;
        isPaused = false;

        Minecraft mc = Minecraft.getInstance();
        mc.getSoundManager().play(currentInstance);
        Identifier id = trackIds.get(index);
        mc.getToastManager().showNowPlayingToast();
        mc.gui.setNowPlaying(Component.literal(formatTrackName(id)));
    }

    public static void stop() {
        stopInternal();
        isManuallyPlaying = false;
        isPaused = false;
        currentTrackIndex = -1;
        ((MusicManagerAccessor) Minecraft.getInstance().getMusicManager()).setNextSongDelay(0);
    }

    /**
     * Stops only the sound and leaves the flags and index, which pause depends on.
     */
    private static void stopInternal() {
        if (currentInstance != null) {
            Minecraft.getInstance().getSoundManager().stop(currentInstance);
            currentInstance = null;
        }
    }

    /**
     * Resuming goes through playIndex, which builds a new instance, so the track starts over.
     */
    public static void togglePause() {
        if (!isManuallyPlaying) return;
        if (isPaused) {
            playIndex(currentTrackIndex);
        } else {
            stopInternal();
            isPaused = true;
        }
    }

    /**
     * Does nothing if a track is already playing unpaused.
     */
    public static void play() {
        if (isPaused) {
            togglePause();
        } else if (!isManuallyPlaying) {
            ensureTracksLoaded();
            if (!trackList.isEmpty()) playIndex(0);
        }
    }

    public static void next() {
        ensureTracksLoaded();
        if (trackList.isEmpty()) return;
        // With 64 tracks, index 63 wraps to (63 + 1) % 64 = 0, and -1 (nothing selected) also
        // gives 0.
        int next = (currentTrackIndex < 0) ? 0 : (currentTrackIndex + 1) % trackList.size();
        playIndex(next);
    }

    public static void previous() {
        ensureTracksLoaded();
        if (trackList.isEmpty()) return;
        // Index 0 or -1 goes to 63 with 64 tracks; index 5 goes to 4.
        int prev = (currentTrackIndex <= 0) ? trackList.size() - 1 : currentTrackIndex - 1;
        playIndex(prev);
    }

    public static boolean isPaused() { return isPaused; }
    public static boolean isCurrentTrack(int index) {
        // Stays true while paused; false after stop, since the index is then -1.
        return currentTrackIndex == index && isManuallyPlaying;
    }
    public static int getCurrentTrackIndex() { return currentTrackIndex; }
    public static Identifier getCurrentTrackId() {
        // Null when nothing is selected or the lists were never built.
        if (currentTrackIndex < 0 || trackIds == null) return null;
        return trackIds.get(currentTrackIndex);
    }

    /**
     * Skipped while paused because currentInstance is null then; once the manager stops reporting
     * the sound active, state is cleared as in stop, minus the stop call.
     */
    public static void tick() {
        if (isManuallyPlaying && !isPaused && currentInstance != null) {
            Minecraft mc = Minecraft.getInstance();
            if (!mc.getSoundManager().isActive(currentInstance)) {
                currentInstance = null;
                isManuallyPlaying = false;
                currentTrackIndex = -1;
                ((MusicManagerAccessor) mc.getMusicManager()).setNextSongDelay(0);
            }
        }
    }

    /**
     * Splits on underscores and capitalises each word, so "a_familiar_room" becomes "A Familiar
     * Room" and "moog_city_2" becomes "Moog City 2".
     */
    public static String formatTrackName(Identifier id) {
        String path = id.getPath();
        StringBuilder result = new StringBuilder();
        String[] words = path.split("_");
        for (int i = 0; i < words.length; i++) {
            if (i > 0) result.append(" ");
            String word = words[i];
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)));
                result.append(word.substring(1).toLowerCase());
            }
        }
        return result.toString();
    }
}
