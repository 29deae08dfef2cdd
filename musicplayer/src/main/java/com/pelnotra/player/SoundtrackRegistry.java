package com.pelnotra.player;

import com.pelnotra.DebugLog;
import com.pelnotra.PlayableTrack;
import com.pelnotra.TrackMetadata;
import com.pelnotra.VanillaTrack;
import com.pelnotra.mixin.WeighedSoundEventsAccessor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;

public class SoundtrackRegistry {

    private static SoundtrackRegistry instance;

    private final Map<String, VanillaTrack> trackCache = new LinkedHashMap<>();
    private final Map<Identifier, Integer> durationCache = new HashMap<>();
    /** Maps Sound Event ID -> list of resolved .ogg track IDs (variants). */
    private final Map<Identifier, List<String>> eventToVariants = new HashMap<>();
    private boolean discovered = false;

    // Failed-track tracking with TTL instead of permanent blacklist
    private static final long FAILED_COOLDOWN_MS = 30_000;
    /**
     * Values are monotonicTimeMs readings taken when the identifier was marked.
     */
    private final Map<Identifier, Long> failedTrackTimestamps = new HashMap<>();

    // Depth limit for recursive WSE variant resolution
    private static final int MAX_VALIDATION_DEPTH = 10;

    private SoundtrackRegistry() {}

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SoundtrackRegistry getInstance() {
        if (instance == null) {
            instance = new SoundtrackRegistry();
        }
        return instance;
    }

    public List<VanillaTrack> discoverTracks() {
        // A repeat call returns a snapshot of the cache without rescanning. Only resetDiscovery
        // forces a new scan.
        if (discovered) return List.copyOf(trackCache.values());

        trackCache.clear();
        durationCache.clear();
        eventToVariants.clear();

        // The flag is set before the scan. A scan that registers nothing still counts as done.
        discovered = true;

        Minecraft mc = Minecraft.getInstance();
        // The loop iterates a copy held in a HashSet, so track order in the LinkedHashMap follows
        // that set's iteration order.
        Set<Identifier> soundIds = new HashSet<>(mc.getSoundManager().getAvailableSounds());

        DebugLog.info("SoundtrackRegistry: %d available sounds", soundIds.size());
        int count = 0;
        for (Identifier id : soundIds) {
            String path = id.getPath();
            if (!path.startsWith("music/") && !path.startsWith("record/")
                    && !path.startsWith("music_disc.") && !path.startsWith("music.")) {
                continue;
            }
            registerVariants(id);
            // This counts events that matched a prefix, not events that registered any track.
            count++;
        }

        DebugLog.info("SoundtrackRegistry: processed %d music events, registered %d variant tracks",
                count, trackCache.size());

        return List.copyOf(trackCache.values());
    }

    public VanillaTrack getTrack(Identifier soundId) {
        // If this track has been marked as failed within TTL window, return null immediately
        if (isTrackFailed(soundId)) {
            return null;
        }
        // Fast path: already resolved to .ogg path in cache
        String key = soundId.toString();
        VanillaTrack cached = trackCache.get(key);
        if (cached != null) {
            DebugLog.info("SoundtrackRegistry.getTrack: cache hit for %s -> %s", soundId, cached.title());
            return cached;
        }
        // Try event-based lookup (may contain .ogg path keys after resolution)
        List<String> variantKeys = eventToVariants.get(soundId);
        if (variantKeys != null && !variantKeys.isEmpty()) {
            // Only the first registered variant of the event is returned.
            VanillaTrack v = trackCache.get(variantKeys.get(0));
            DebugLog.info("SoundtrackRegistry.getTrack: event->variant for %s -> %s", soundId, v != null ? v.title() : "null");
            return v;
        }
        // Lazy registration attempt
        DebugLog.info("SoundtrackRegistry.getTrack: not found, registering variants for %s", soundId);
        // registerVariants returns at once for events still inside their failure window.
        registerVariants(soundId);
        variantKeys = eventToVariants.get(soundId);
        if (variantKeys != null && !variantKeys.isEmpty()) {
            return trackCache.get(variantKeys.get(0));
        }
        DebugLog.info("SoundtrackRegistry.getTrack: no variants found for %s", soundId);
        return null;
    }

    /**
     * Marks an event identifier as failed. The event won't be resolved again
     * for {@link #FAILED_COOLDOWN_MS} (30 seconds). After TTL expiry, it is eligible for retry.
     */
    public void markTrackFailed(Identifier id) {
        failedTrackTimestamps.put(id, monotonicTimeMs());
    }

    /**
     * Marks a resolved .ogg ResourceLocation as failed.
     * Subsequent calls to {@link #isVariantFailed(Identifier)} for the same
     * ResourceLocation return true for {@link #FAILED_COOLDOWN_MS} (30 seconds).
     */
    public void markVariantFailed(Identifier resolvedId) {
        // A null ID is ignored rather than stored as a map key.
        if (resolvedId != null) {
            failedTrackTimestamps.put(resolvedId, monotonicTimeMs());
        }
    }

    /**
     * Checks if a resolved .ogg ResourceLocation was previously marked as failed.
     * Returns true only if the track is still within its 30-second TTL window.
     * After TTL expiry, the entry is removed and the track is eligible for retry.
     */
    public boolean isVariantFailed(Identifier resolvedId) {
        if (resolvedId == null) return false;

        Long failedAt = failedTrackTimestamps.get(resolvedId);
        if (failedAt == null) return false;

        // The check is strictly greater-than, so an entry stays failed at exactly 30,000 ms. Event
        // IDs and resolved file IDs share one map, so this and isTrackFailed see each other's
        // marks.
        if (monotonicTimeMs() - failedAt > FAILED_COOLDOWN_MS) {
            failedTrackTimestamps.remove(resolvedId);
            return false;
        }
        return true;
    }

    /**
     * Returns whether the given Sound Event ID has multiple registered variants
     * (i.e. more than one resolved .ogg path maps to this event).
     *
     * @param eventId the Sound Event identifier to check
     * @return true if the event has more than one variant track registered
     */
    public boolean hasMultipleVariants(Identifier eventId) {
        // Ensure variants are registered before checking
        if (!eventToVariants.containsKey(eventId)) {
            // This check can trigger registration as a side effect. An event with no registered
            // variants is attempted again on each call.
            registerVariants(eventId);
        }
        List<String> v = eventToVariants.get(eventId);
        return v != null && v.size() > 1;
    }

    /**
     * Checks whether an event identifier has been marked as failed and whether
     * the 30-second TTL window has expired. After TTL expiry the entry is
     * removed and the track becomes eligible for retry.
     */
    public boolean isTrackFailed(Identifier id) {
        Long failedAt = failedTrackTimestamps.get(id);
        if (failedAt == null) return false;

        if (monotonicTimeMs() - failedAt > FAILED_COOLDOWN_MS) {
            // TTL expired — remove and allow retry
            failedTrackTimestamps.remove(id);
            return false;
        }
        return true;
    }

    /** Force-clears all failed-track entries. */
    public void clearFailedTracks() {
        failedTrackTimestamps.clear();
    }

    private void registerVariants(Identifier eventId) {
        // Skip if already marked as failed
        if (isTrackFailed(eventId)) return;
        // An entry exists only once at least one variant has registered. An event that produced
        // none is attempted again on every call.
        if (eventToVariants.containsKey(eventId)) return;

        try {
            SoundManager sm = Minecraft.getInstance().getSoundManager();
            WeighedSoundEvents wse = sm.getSoundEvent(eventId);
            if (wse == null || wse == SoundManager.INTENTIONALLY_EMPTY_SOUND_EVENT) {
                DebugLog.info("registerVariants: %s has no WSE or is empty", eventId);
                return;
            }

            List<Weighted<Sound>> variants = ((WeighedSoundEventsAccessor) wse).overtune$getList();

            if (variants == null || variants.isEmpty()) {
                DebugLog.info("registerVariants: %s has no variants", eventId);
                return;
            }

            DebugLog.info("registerVariants: %s has %d variants", eventId, variants.size());

            // Deduplicate: track seen resolved .ogg paths
            Set<String> seenPaths = new HashSet<>();

            for (Weighted<Sound> entry : variants) {
                // Entries with zero or negative weight are skipped.
                if (entry.getWeight() <= 0) continue;
                registerVariant(entry, eventId, seenPaths, 0);
            }

            DebugLog.info("registerVariants: %s -> registered %d tracks", eventId, eventToVariants.getOrDefault(eventId, List.of()).size());
        } catch (Exception e) {
            DebugLog.info("registerVariants: %s threw %s: %s", eventId, e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Recursively registers a single variant, resolving through any nested WeighedSoundEvents.
     *
     * @param entry     weighted Sound entry to resolve
     * @param eventId   the event ID these variants belong to (used for event→variant mapping)
     * @param seenPaths dedup set of resolved .ogg paths already registered
     * @param depth     current recursion depth (guarded by {@link #MAX_VALIDATION_DEPTH})
     */
    private void registerVariant(Weighted<Sound> entry, Identifier eventId, Set<String> seenPaths, int depth) {
        // Depths 0 through 10 are processed, which is 11 levels of nesting.
        if (depth > MAX_VALIDATION_DEPTH) return;

        try {
            // If the weighted entry is itself a WeighedSoundEvents (nested), recurse deeper
            if (entry instanceof WeighedSoundEvents nestedWse) {
                List<Weighted<Sound>> nestedList =
                        ((WeighedSoundEventsAccessor) nestedWse).overtune$getList();
                if (nestedList != null) {
                    for (Weighted<Sound> nestedEntry : nestedList) {
                        if (nestedEntry.getWeight() <= 0) continue;
                        registerVariant(nestedEntry, eventId, seenPaths, depth + 1);
                    }
                }
                return;
            }

            // Normal path: entry resolves to a Sound via getSound()
            Minecraft mc = Minecraft.getInstance();
            Sound sound = entry.getSound(RandomSource.create());
            if (sound == null || sound == SoundManager.EMPTY_SOUND
                    || sound == SoundManager.INTENTIONALLY_EMPTY_SOUND) return;
            if (sound.getType() == Sound.Type.SOUND_EVENT) {
                // The location names another sound event; resolve its variants
                registerVariants(sound.getLocation());
                return;
            }

            // getLocation() returns the sound file location (e.g., "minecraft:music/game/piano_1")
            Identifier resolvedLoc = sound.getLocation();

            // Deduplicate at resolved-path level: the same .ogg file may be reachable via multiple events
            String resolvedKey = resolvedLoc.toString();
            if (seenPaths.contains(resolvedKey)) return;
            // The path is recorded before the OGG and duration checks, so a missing file is not
            // retried again within this event's pass.
            seenPaths.add(resolvedKey);

            // A file already registered through another event is listed under this event too; its
            // track stays the one the first event registered.
            if (trackCache.containsKey(resolvedKey)) {
                eventToVariants.computeIfAbsent(eventId, k -> new ArrayList<>()).add(resolvedKey);
                return;
            }

            // Resolve to .ogg resource location
            Identifier oggRes = Identifier.fromNamespaceAndPath(resolvedLoc.getNamespace(),
                "sounds/" + resolvedLoc.getPath() + ".ogg");
            if (mc.getResourceManager().getResource(oggRes).isEmpty()) {
                DebugLog.info("registerVariant: OGG not found: %s", oggRes);
                return;
            }

            TrackMetadata meta = MusicMetadataRegistry.lookup(resolvedLoc);
            String title = meta != null ? meta.displayTitle() : prettifyName(resolvedLoc);
            String artist = meta != null ? meta.artist() : "Unknown";
            String album = meta != null ? meta.album() : inferAlbum(eventId);

            int duration = getRealDuration(resolvedLoc, eventId, oggRes);
            if (duration <= 0) {
                DebugLog.info("registerVariant: duration <= 0 for %s (ogg=%s)", resolvedKey, oggRes);
                return;
            }

            DebugLog.info("registerVariant: %s -> title=\"%s\" artist=\"%s\" album=\"%s\" duration=%ds event=%s",
                    resolvedKey, title, artist, album, duration, eventId);
            VanillaTrack track = new VanillaTrack(resolvedKey, title, artist, album, duration,
                    albumKey(album), eventId, resolvedLoc);
            trackCache.put(resolvedKey, track);
            eventToVariants.computeIfAbsent(eventId, k -> new ArrayList<>()).add(resolvedKey);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears all cached data so the next call to {@link #discoverTracks()} re-scans from scratch.
     */
    public void resetDiscovery() {
        // Failed-track entries are left untouched. Only clearFailedTracks removes them.
        discovered = false;
        trackCache.clear();
        durationCache.clear();
        eventToVariants.clear();
    }

    public List<VanillaTrack> getAllTracks() {
        return List.copyOf(trackCache.values());
    }

    public List<VanillaTrack> getSoundtracks() {
        // Stream.toList returns an unmodifiable list in registration order.
        return trackCache.values().stream()
                .filter(t -> t.trackSource() == PlayableTrack.TrackSource.VANILLA_SOUNDTRACK)
                .toList();
    }

    public List<VanillaTrack> getMusicDiscs() {
        return trackCache.values().stream()
                .filter(t -> t.trackSource() == PlayableTrack.TrackSource.VANILLA_DISC)
                .toList();
    }

    private int getRealDuration(Identifier resolvedLoc, Identifier eventId, Identifier oggRes) {
        Integer cached = durationCache.get(oggRes);
        if (cached != null) return cached;

        int duration = readOggFromResource(oggRes);
        if (duration <= 0) {
            // The fallback is keyed on the event ID, not the file path.
            duration = fallbackDuration(eventId);
        }
        // Fallback values are cached too, so a file whose read failed is not read again until
        // resetDiscovery.
        durationCache.put(oggRes, duration);
        return duration;
    }

    /**
     * Reads duration from an OGG resource by locating the {@code .ogg} path in resources.
     * The oggResourceId must include the "sounds/" prefix and full ".ogg" extension.
     */
    private static int readOggFromResource(Identifier oggResourceId) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                    .getResource(oggResourceId);
            if (res.isEmpty()) return -1;

            byte[] data;
            try (InputStream in = res.get().open()) {
                data = in.readAllBytes();
            }

            // Parse Ogg pages. Bounds-checked at each step to prevent crashes on corrupt files.
            int len = data.length;
            int pos = 0;
            long lastGranule = 0;
            int sampleRate = 44100;
            boolean foundIdHeader = false;

            // Each Ogg page header is 27 bytes: the granule position is a little-endian 64-bit
            // value at offset 6, and the segment count is at offset 26, followed by that many
            // lacing bytes. Every index read below stays inside data.length, so a corrupt or
            // truncated file ends the loop instead of throwing.
            while (pos + 27 <= len) {
                // Find sync "OggS"
                while (pos + 4 <= len && (data[pos] != 'O' || data[pos+1] != 'g'
                        || data[pos+2] != 'g' || data[pos+3] != 'S')) pos++;
                if (pos + 27 > len) break;

                long granule = readLE64(data, pos + 6);
                int segments = data[pos + 26] & 0xFF;
                int segTableOffset = pos + 27;
                if (segTableOffset + segments > len) break;

                int pageDataLen = 0;
                for (int i = 0; i < segments; i++) {
                    pageDataLen += (data[segTableOffset + i] & 0xFF);
                }
                int pageDataOffset = segTableOffset + segments;
                if (pageDataOffset > len) break;
                int pageDataEnd = pageDataOffset + pageDataLen;
                // A truncated final page is clamped to the end of the buffer, so its granule still
                // counts as the last one seen.
                if (pageDataEnd > len) pageDataEnd = len;

                // First page may contain Vorbis header
                if (!foundIdHeader && pageDataLen >= 30 && pageDataOffset + 30 <= len) {
                    // Identification header: 0x01 "vorbis"
                    if (data[pageDataOffset] == 0x01 &&
                        data[pageDataOffset+1] == 'v' && data[pageDataOffset+2] == 'o' &&
                        data[pageDataOffset+3] == 'r' && data[pageDataOffset+4] == 'b' &&
                        data[pageDataOffset+5] == 'i' && data[pageDataOffset+6] == 's') {
                        // The identification packet is 0x01, "vorbis" (7 bytes), a 4-byte version
                        // and a 1-byte channel count, so the 32-bit sample rate starts at offset
                        // 12.
                        int vorbisOffset = pageDataOffset + 12;
                        if (vorbisOffset + 4 <= len) {
                            sampleRate = readLE32(data, vorbisOffset);
                            foundIdHeader = true;
                        }
                    }
                }
                lastGranule = granule;
                pos = pageDataEnd;
                // Advance past any truncated segment data to find next page
                if (pos <= segTableOffset + segments) {
                    pos = segTableOffset + segments + 1;
                }
            }

            // Duration is the last page's granule, which counts samples, divided by the sample
            // rate, truncated to whole seconds. For example, 7,938,000 / 44100 = 180. A zero or
            // negative last granule, a missing ID header, or a sample rate read as negative all
            // yield -1.
            if (lastGranule > 0 && foundIdHeader && sampleRate > 0) {
                return (int) (lastGranule / sampleRate);
            }
        } catch (Exception ignored) {}
        return -1;
    }

    private static long readLE64(byte[] data, int off) {
        // Each byte is masked with 0xFF to stop sign extension, and it is cast to long before
        // shifting, because an int shift of 32 or more would wrap the shift distance.
        return ((long)(data[off] & 0xFF))
             | ((long)(data[off+1] & 0xFF) << 8)
             | ((long)(data[off+2] & 0xFF) << 16)
             | ((long)(data[off+3] & 0xFF) << 24)
             | ((long)(data[off+4] & 0xFF) << 32)
             | ((long)(data[off+5] & 0xFF) << 40)
             | ((long)(data[off+6] & 0xFF) << 48)
             | ((long)(data[off+7] & 0xFF) << 56);
    }

    /**
     * Bytes are assembled as an unsigned little-endian value, but a set top bit makes the int
     * negative. The caller rejects that through sampleRate > 0.
     */
    private static int readLE32(byte[] data, int off) {
        return (data[off] & 0xFF)
                | ((data[off+1] & 0xFF) << 8)
                | ((data[off+2] & 0xFF) << 16)
                | ((data[off+3] & 0xFF) << 24);
    }

    /** Returns a monotonically-increasing millisecond value for TTL tracking. */
    private static long monotonicTimeMs() {
        // nanoTime is unaffected by wall-clock changes, and only differences between two readings
        // are used.
        return System.nanoTime() / 1_000_000L;
    }

    private static int fallbackDuration(Identifier id) {
        // The first match wins, and contains() matches substrings, so a more specific key must
        // come before any shorter key it contains. Unmatched paths get 180.
        String path = id.getPath();
        // Overworld Day
        if (path.contains("music/game"))                     return 300; // 5:00
        if (path.contains("music.creative"))                  return 180; // 3:00
        if (path.contains("music.menu"))                      return 120; // 2:00
        if (path.contains("music.credits"))                   return 360; // 6:00
        // Other Soundtracks
        if (path.contains("music.under_water"))                return 180; // 3:00
        if (path.contains("music.end"))                    return 240; // 4:00
        if (path.contains("music.dragon"))                    return 180; // 3:00
        // Music Discs
        if (path.contains("music_disc.13"))                   return 178; // 2:58
        if (path.contains("music_disc.cat"))                  return 185; // 3:05
        if (path.contains("music_disc.blocks"))               return 345; // 5:45
        if (path.contains("music_disc.chirp"))                return 185; // 3:05
        if (path.contains("music_disc.far"))                  return 174; // 2:54
        if (path.contains("music_disc.mall"))                 return 197; // 3:17
        if (path.contains("music_disc.mellohi"))              return 96;  // 1:36
        if (path.contains("music_disc.stal"))                 return 150; // 2:30
        if (path.contains("music_disc.strad"))                return 188; // 3:08
        if (path.contains("music_disc.ward"))                 return 251; // 4:11
        if (path.contains("music_disc.eleven") ||
            path.contains("music_disc.11"))                   return 71;  // 1:11
        if (path.contains("music_disc.wait"))                 return 238; // 3:58
        if (path.contains("music_disc.pigstep"))              return 148; // 2:28
        if (path.contains("music_disc.otherside"))            return 195; // 3:15
        if (path.contains("music_disc.relic"))                return 218; // 3:38
        // Checked before "creator", which would also match it
        if (path.contains("music_disc.creator_music_box"))    return 73;  // 1:13
        if (path.contains("music_disc.creator"))              return 176; // 2:56
        if (path.contains("music_disc.precipice") ||
            path.contains("music_disc.precentipede"))          return 214; // 3:34
        if (path.contains("music_disc.fragment"))              return 120; // 2:00
        if (path.contains("music_disc.5"))                     return 204; // 3:24
        if (path.contains("music_disc.lava_chicken") ||
            path.contains("music_disc.lava"))                  return 185; // 3:05
        if (path.contains("music_disc.tears"))                 return 162; // 2:42
        return 180;
    }

    public static String prettifyName(Identifier id) {
        // The first matching prefix is stripped, then everything up to the last slash. Dots and
        // underscores become spaces, and only the letter after each space is upper-cased. For
        // example, "music/game/piano_1" becomes "Piano 1". If nothing is left, the namespace is
        // used.
        String name = id.getPath();
        if (name.startsWith("music/game/")) {
            name = name.substring("music/game/".length());
        } else if (name.startsWith("music/")) {
            name = name.substring("music/".length());
        } else if (name.startsWith("music_disc.")) {
            name = name.substring("music_disc.".length());
        } else if (name.startsWith("music.")) {
            name = name.substring("music.".length());
        } else if (name.startsWith("record/")) {
            name = name.substring("record/".length());
        }
        int lastSlash = name.lastIndexOf('/');
        if (lastSlash >= 0) name = name.substring(lastSlash + 1);
        name = name.replace('.', ' ').replace('_', ' ').replace('/', ' ');
        if (name.isEmpty()) name = id.getNamespace();
        StringBuilder sb = new StringBuilder();
        boolean nextUpper = true;
        for (char c : name.toCharArray()) {
            if (c == ' ') {
                sb.append(c);
                nextUpper = true;
            } else if (nextUpper) {
                sb.append(Character.toUpperCase(c));
                nextUpper = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    private static String inferAlbum(Identifier id) {
        // The first match wins. The music/game block is reached only for paths none of the broader
        // substring checks above matched.
        String path = id.getPath();
        if (path.contains("nether") || path.contains("crimson") || path.contains("warped")) return "Minecraft: Nether Update";
        if (path.contains("end") || path.contains("dragon")) return "Minecraft: The End";
        if (path.contains("caves") || path.contains("cliffs") || path.contains("dripstone")) return "Minecraft: Caves & Cliffs";
        if (path.contains("wild") || path.contains("deep") || path.contains("mangrove") || path.contains("frog")) return "Minecraft: The Wild Update";
        if (path.contains("trail") || path.contains("ruins") || path.contains("cherry")) return "Minecraft: Trails & Tales";
        if (path.contains("tricky") || path.contains("trial") || path.contains("ominous") || path.contains("creator")) return "Minecraft: Tricky Trials";
        if (path.contains("pale") || path.contains("garden") || path.contains("creaking")) return "Minecraft: The Garden Awakens";
        if (path.contains("record") || path.contains("disc")) return "Minecraft: Music Discs";
        if (path.contains("menu") || path.contains("credits")) return "Minecraft: Volume Alpha";
        // Overworld day soundtrack (music/game)
        if (path.startsWith("music/game")) {
            String sub = path.substring("music/game".length());
            // The bare "music/game" path maps to Volume Alpha.
            if (sub.isEmpty()) return "Minecraft: Volume Alpha";
            if (sub.startsWith("/nether") || sub.startsWith("/crimson")) return "Minecraft: Nether Update";
            if (sub.startsWith("/end") || sub.startsWith("/dragon")) return "Minecraft: The End";
            if (sub.startsWith("/deep_dark") || sub.startsWith("/ancient_city")) return "Minecraft: The Wild Update";
            if (sub.startsWith("/caves") || sub.startsWith("/dripstone")) return "Minecraft: Caves & Cliffs";
            if (sub.startsWith("/bamboo") || sub.startsWith("/cherry") || sub.startsWith("/meadow")) return "Minecraft: Trails & Tales";
            if (sub.startsWith("/pale_garden")) return "Minecraft: The Garden Awakens";
        }
        return "Minecraft";
    }

    private static String albumKey(String album) {
        if (album == null) return "minecraft";
        // The order of replacements matters: the "volume" form must run before the general
        // "minecraft: " form. For example, "Minecraft: Caves & Cliffs" becomes
        // "minecraft_caves_and_cliffs", and "Minecraft: Volume Alpha" becomes
        // "minecraft_volume_alpha".
        return album.toLowerCase()
                .replace("minecraft: volume ", "minecraft_volume_")
                .replace("minecraft: ", "minecraft_")
                .replace(" ", "_")
                .replace("&", "and")
                .replace("'", "")
                .replace("é", "e");
    }
}
