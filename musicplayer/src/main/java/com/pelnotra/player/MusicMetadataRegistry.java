/*
 * Holds a fixed table that turns the identifier of a played sound file into a title, artist and
 * album. A static initializer fills one HashMap through put, which adds the minecraft namespace to
 * each path, and lookup reads it back with the identifier's namespace:path string. Entries go in
 * in source order, and a repeated key replaces the earlier one, so where each block sits decides
 * which value a duplicated path returns. A path with no entry makes lookup return null, so callers
 * must handle a missing track.
 */
package com.pelnotra.player;

import com.pelnotra.TrackMetadata;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Hard-coded registry mapping a resolved Minecraft sound identifier (e.g.
 * "minecraft:music/game/creative/creative")
 * to detailed metadata.
 */
public class MusicMetadataRegistry {

    /**
     * Keys are full "namespace:path" strings, e.g. "music/game/calm1" is stored as
     * "minecraft:music/game/calm1". The map is written only during class initialization, and
     * lookup only reads it.
     */
    private static final Map<String, TrackMetadata> METADATA = new HashMap<>();

    static {
        // --- Minecraft: Volume Alpha ---
        put("music/game/calm1", "Minecraft", "C418", "Minecraft: Volume Alpha");
        // Each block repeats its album string literally on every line, and lookup returns that
        // text exactly as written here.
        put("music/game/calm2", "Clark", "C418", "Minecraft: Volume Alpha");
        put("music/game/calm3", "Sweden", "C418", "Minecraft: Volume Alpha");
        put("music/game/hal1", "Danny", "C418", "Minecraft: Volume Alpha");
        put("music/game/hal2", "Dry Hands", "C418", "Minecraft: Volume Alpha");
        put("music/game/hal3", "Wet Hands", "C418", "Minecraft: Volume Alpha");
        put("music/game/hal4", "Mice on Venus", "C418", "Minecraft: Volume Alpha");
        put("music/game/nuance1", "Key", "C418", "Minecraft: Volume Alpha");
        put("music/game/piano1", "Living Mice", "C418", "Minecraft: Volume Alpha");
        put("music/game/piano2", "Haggstrom", "C418", "Minecraft: Volume Alpha");
        put("music/game/piano3", "Dreiton", "C418", "Minecraft: Volume Alpha");
        put("music/menu/menu1", "Moog City", "C418", "Minecraft: Volume Alpha");

        // Alternates
        put("music/game/creative/creative", "Creative", "C418", "Minecraft: Volume Alpha");
        // Lookup matches the exact file path, so each numbered variant of one track needs its own
        // key even when the title is the same; creative and creative1 are two separate entries.
        put("music/game/creative/creative1", "Creative", "C418", "Minecraft: Volume Alpha");
        put("music/game/end/end", "The End", "C418", "Minecraft: Volume Alpha");
        put("music/game/end/credits_music", "Alpha", "C418", "Minecraft: Volume Alpha");
        // Disc paths sit under records rather than music, so this key becomes
        // "minecraft:records/13", and a lookup of "minecraft:music/records/13" would miss.
        put("records/13", "13", "C418", "Minecraft: Volume Alpha");
        put("records/cat", "cat", "C418", "Minecraft: Volume Alpha");
        put("records/blocks", "blocks", "C418", "Minecraft: Volume Alpha");
        put("records/chirp", "chirp", "C418", "Minecraft: Volume Alpha");
        put("records/far", "far", "C418", "Minecraft: Volume Alpha");
        put("records/mall", "mall", "C418", "Minecraft: Volume Alpha");
        put("records/mellohi", "mellohi", "C418", "Minecraft: Volume Alpha");
        put("records/stal", "stal", "C418", "Minecraft: Volume Alpha");
        put("records/strad", "strad", "C418", "Minecraft: Volume Alpha");
        put("records/ward", "ward", "C418", "Minecraft: Volume Alpha");
        put("records/11", "11", "C418", "Minecraft: Volume Alpha");
        put("records/wait", "wait", "C418", "Minecraft: Volume Alpha");

        // --- Minecraft: Volume Beta ---
        put("music/menu/menu2", "Moog City 2", "C418", "Minecraft: Volume Beta");
        // creative2 is a different path from the creative and creative1 keys above, so it adds a
        // third entry instead of replacing either of them.
        put("music/game/creative/creative2", "Creative", "C418", "Minecraft: Volume Beta");
        // These keys were already put in the Volume Alpha block. HashMap.put replaces the earlier
        // value, so piano2, piano3, hal4 and nuance1 look up with the Volume Beta album.
        put("music/game/piano2", "Haggstrom", "C418", "Minecraft: Volume Beta");
        // These overrides only win because they run after the Volume Alpha block; moving this
        // block above it would make lookup return the Volume Alpha album again.
        put("music/game/piano3", "Dreiton", "C418", "Minecraft: Volume Beta");
        put("music/game/hal4", "Mice on Venus", "C418", "Minecraft: Volume Beta");
        put("music/game/nuance1", "Key", "C418", "Minecraft: Volume Beta");

        // Alternates
        put("music/game/beginning2", "Beginning", "C418", "Minecraft: Volume Beta");
        put("music/game/oxidation", "Dreiton", "C418", "Minecraft: Volume Beta");

        // --- Minecraft: Nether Update ---
        put("music/game/nether/crimson_forest/crimson_forest1", "Chrysopoeia", "Lena Raine", "Minecraft: Nether Update");
        // One title can appear under several paths, here Rubedo for both crimson_forest2 and
        // nether_wastes2. The map is keyed by path only and has no reverse lookup from title, so
        // repeated values cause no conflict.
        put("music/game/nether/crimson_forest/crimson_forest2", "Rubedo", "Lena Raine", "Minecraft: Nether Update");
        put("music/game/nether/crimson_forest/crimson_forest3", "So Below", "Lena Raine", "Minecraft: Nether Update");
        put("music/game/nether/nether_wastes/nether_wastes1", "Chrysopoeia", "Lena Raine", "Minecraft: Nether Update");
        put("music/game/nether/nether_wastes/nether_wastes2", "Rubedo", "Lena Raine", "Minecraft: Nether Update");
        put("music/game/nether/nether_wastes/nether_wastes3", "So Below", "Lena Raine", "Minecraft: Nether Update");
        put("music/game/nether/soul_sand_valley/soul_sand_valley1", "Rubedo", "Lena Raine", "Minecraft: Nether Update");
        put("music/game/nether/soul_sand_valley/soul_sand_valley2", "So Below", "Lena Raine", "Minecraft: Nether Update");
        put("music/game/nether/warped_forest/warped_forest1", "Rubedo", "Lena Raine", "Minecraft: Nether Update");
        put("music/game/nether/warped_forest/warped_forest2", "Chrysopoeia", "Lena Raine", "Minecraft: Nether Update");
        put("music/game/nether/warped_forest/warped_forest3", "So Below", "Lena Raine", "Minecraft: Nether Update");
        // Only basalt_deltas1 is listed for this folder, so any other numbered file in it makes
        // lookup return null.
        put("music/game/nether/basalt_deltas/basalt_deltas1", "So Below", "Lena Raine", "Minecraft: Nether Update");

        // --- Minecraft: Caves & Cliffs ---
        put("music/game/caves/cave_lush", "Ancestry", "Lena Raine", "Minecraft: Caves & Cliffs");
        put("music/game/caves/cave_pitch", "Infinite Amethyst", "Lena Raine", "Minecraft: Caves & Cliffs");
        // The artist is stored per track, so tracks in one album block can name different artists.
        put("music/game/caves/dripstone_caves", "Wending", "Kumi Tanioka", "Minecraft: Caves & Cliffs");
        put("music/game/caves/lush_caves", "Left to Bloom", "Lena Raine", "Minecraft: Caves & Cliffs");
        // This key is caves/meadow, and the meadow/meadow1 entry further down has a different
        // path, so the two never overwrite each other.
        put("music/game/caves/meadow", "Floating Dream", "Kumi Tanioka", "Minecraft: Caves & Cliffs");
        put("music/game/caves/concrete_jungle", "One More Day", "Lena Raine", "Minecraft: Caves & Cliffs");

        // --- Minecraft: The Wild Update ---
        put("music/game/deep_dark/deep_dark1", "ancestry", "Lena Raine", "Minecraft: The Wild Update");
        // The call is split over two lines but is a single put, the same as its neighbours.
        put("music/game/mangrove_swamp/mangrove_swamp1", "Aeongrown", "Kumi Tanioka",
                "Minecraft: The Wild Update");
        // The key includes the trailing number, so an identifier ending in deep_dark without a
        // number matches neither deep_dark entry.
        put("music/game/deep_dark/deep_dark2", "Infinite Amethyst", "Lena Raine", "Minecraft: The Wild Update");

        // --- Minecraft: Trails & Tales ---
        put("music/game/cherry_grove/cherry_grove1", "Bloom", "Aaron Cherof", "Minecraft: Trails & Tales");
        put("music/game/cherry_grove/cherry_grove2", "Echo in the Wind", "Aaron Cherof", "Minecraft: Trails & Tales");
        put("music/game/meadow/meadow1", "A Familiar Room", "Aaron Cherof", "Minecraft: Trails & Tales");
        put("music/game/bamboo_jungle/bamboo_jungle1", "Yakusoku", "Aaron Cherof", "Minecraft: Trails & Tales");
        put("music/game/bamboo_jungle/bamboo_jungle2", "Komorebi", "Aaron Cherof", "Minecraft: Trails & Tales");

        // --- Minecraft: Tricky Trials ---
        put("records/creator", "Creator", "Lena Raine", "Minecraft: Tricky Trials");
        // The music box version is a separate file path, so it gets its own key and its own title
        // instead of sharing the entry for records/creator.
        put("records/creator_music_box", "Creator (Music Box)", "Lena Raine", "Minecraft: Tricky Trials");
        put("records/precipice", "Precipice", "Aaron Cherof", "Minecraft: Tricky Trials");
        put("music/game/tricky_trials/trial_chambers1", "Eld Unknown", "Lena Raine", "Minecraft: Tricky Trials");
        put("music/game/tricky_trials/trial_chambers2", "Deeper", "Lena Raine", "Minecraft: Tricky Trials");
        put("music/game/tricky_trials/trial_chambers3", "Puzzle Box", "Aaron Cherof", "Minecraft: Tricky Trials");

        // --- Minecraft: The Garden Awakens ---
        put("music/game/pale_garden/pale_garden1", "Woven Hearts", "Kumi Tanioka", "Minecraft: The Garden Awakens");
        put("music/game/pale_garden/pale_garden2", "Petrichor", "Aaron Cherof", "Minecraft: The Garden Awakens");
        put("music/game/pale_garden/pale_garden3", "Gloaming", "Aaron Cherof", "Minecraft: The Garden Awakens");

        // --- Individual Music Discs ---
        put("records/pigstep", "Pigstep", "Lena Raine", "Minecraft: Nether Update");
        // Disc entries use the same put helper and so also get the minecraft namespace; only the
        // album string groups them with an update.
        put("records/otherside", "Otherside", "Lena Raine", "Minecraft: The Wild Update");
        // The artist string on this line holds a non-ASCII character, so the source has to be
        // compiled as UTF-8 or the stored text will differ from what is written here.
        put("records/5", "5", "Samuel Åberg", "Minecraft: Trails & Tales");
        // This is the last put. The JVM runs the static block once under its class-initialization
        // lock, and threads that later call lookup see every entry without further
        // synchronization, provided nothing writes to the map again.
        put("records/relic", "Relic", "Aaron Cherof", "Minecraft: Trails & Tales");
    }

    /**
     * Always prefixes the "minecraft" namespace, so other namespaces cannot be added through this
     * helper. A repeated path silently overwrites the previous entry.
     */
    private static void put(String path, String title, String artist, String album) {
        // The "namespace:path" form with a colon matches what Identifier.toString gives, which is
        // what lookup relies on; for example put("music/game/calm1", ...) stores
        // "minecraft:music/game/calm1", and an Identifier with namespace minecraft and path
        // music/game/calm1 then finds that entry.
        METADATA.put("minecraft:" + path, new TrackMetadata(title, artist, album));
    }

    /**
     * Looks up metadata from a resolved Sound Event's Identifier.
     * Note: a track found here represents the exact file that Minecraft
     * decided to play.
     */
    public static TrackMetadata lookup(Identifier resolvedSoundId) {
        // This is an exact string match on namespace:path, e.g. "minecraft:music/game/Calm1"
        // misses. Unknown ids return null, and a null id throws NullPointerException.
        return METADATA.get(resolvedSoundId.toString());
    }
}
