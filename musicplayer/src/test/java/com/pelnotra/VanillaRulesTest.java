/*
 * Checks the soundtrack rules on SoundtrackRegistry, VanillaMusicPlayer and Minecraft's
 * SoundManager directly rather than through the screen. A FixedSoundInstance plays the variant it
 * was given, and looking up a nested event registers the inner event's files. A failed track or
 * variant is skipped for 30 s. Vanilla's MusicManager starts music only when the source is
 * Minecraft and neither a manual nor an automatic track is playing. Results come from the host's
 * "sounds" list, one "event variant state playedMs" a line.
 */
package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnotra.mixin.MusicManagerAccessor;
import com.pelnotra.player.FixedSoundInstance;
import com.pelnotra.player.SoundtrackRegistry;
import java.lang.reflect.Field;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The rules the Minecraft-soundtrack jobs rest on: variant pinning, failure back-off, MusicManagerMixin's suppression. */
class VanillaRulesTest extends HostTest {

    private static Identifier mc(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }

    @Test
    void fixedSoundInstancePinsItsVariantAmongSeveral() {
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        // music.game has three variants (calm1 weighs 2); music.creative holds music.game nested in its list.
        String[][] cases = {{"music.game", "music/game/hal1"}, {"music.creative", "music/game/piano2"}};
        for (String[] c : cases) {
            // Ten plays per case, so a variant picked at random instead of pinned would very
            // likely show up at least once.
            for (int i = 0; i < 10; i++) {
                FixedSoundInstance inst = new FixedSoundInstance(mc(c[0]), mc(c[1]));
                sm.play(inst);
                // Exactly one line: the pinned variant, playing, with 0 ms played.
                assertEquals("minecraft:" + c[0] + " minecraft:" + c[1] + " playing 0", run("sounds").trim());
                sm.stop(inst);
            }
        }
    }

    @Test
    void anEventWhoseFilesAnotherEventRegisteredFindsThem() {
        SoundtrackRegistry reg = SoundtrackRegistry.getInstance();
        // Clears discovery so the nested lookup below starts from scratch. The second reset leaves
        // no discovered state behind for the next test.
        reg.resetDiscovery();
        // music.creative nests music.game, so its lookup registers music.game's files first.
        assertEquals("minecraft:music/game/creative/creative1", reg.getTrack(mc("music.creative")).id());
        VanillaTrack game = reg.getTrack(mc("music.game"));
        reg.resetDiscovery();
        // game is read before that reset. A null gives an assertion failure with a message rather
        // than an exception.
        assertEquals("minecraft:music/game/calm1", game != null ? game.id() : null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFailedTrackIsSkippedFor30SecondsThenRetried() throws Exception {
        SoundtrackRegistry reg = SoundtrackRegistry.getInstance();
        VanillaMusicPlayer vmp = VanillaMusicPlayer.getInstance();
        // A track whose event no sounds.json lists cannot start: it and its event back off.
        vmp.play(new VanillaTrack("minecraft:music/none", "None", "Unknown", "Minecraft", 10, "minecraft",
                mc("music.none"), mc("music/none")));
        // The play fails, which marks both the variant and its event.
        assertTrue(reg.isVariantFailed(mc("music/none")) && reg.isTrackFailed(mc("music.none")));
        assertEquals("", run("sounds"));

        reg.markVariantFailed(mc("music/game/piano2"));
        assertFalse(vmp.playById("minecraft:music/game/piano2"));
        assertEquals("", run("sounds"));
        Field f = SoundtrackRegistry.class.getDeclaredField("failedTrackTimestamps");
        f.setAccessible(true);
        // failedTrackTimestamps maps each marked id to its mark time. Moving every entry back by
        // 29 000 makes the marks look 29 s old, and the next 1 100 makes them 30.1 s old, just
        // past the 30 s back-off.
        Map<Identifier, Long> marks = (Map<Identifier, Long>) f.get(reg);
        marks.replaceAll((id, at) -> at - 29_000);
        assertFalse(vmp.playById("minecraft:music/game/piano2"), "still failed after 29 s");
        marks.replaceAll((id, at) -> at - 1_100);
        assertTrue(vmp.playById("minecraft:music/game/piano2"), "retried after 30 s");
        // replaceAll aged music.none's mark together with piano2's, so its expiry is checked here
        // as well.
        assertFalse(reg.isTrackFailed(mc("music.none")), "the event's mark expired too");
        vmp.stop();
    }

    @Test
    void vanillaMusicIsSuppressedByUserSourceAndManualOrAutoTracks() {
        MusicPlayerManager mpm = MusicPlayerManager.getInstance();
        VanillaMusicPlayer vmp = VanillaMusicPlayer.getInstance();
        run("join");
        // Right after join the source is USER, and vanilla stays quiet.
        assertFalse(vanillaStarts(), "source USER");
        mpm.setCurrentSource(MusicPlayerManager.SongSource.MINECRAFT);
        assertTrue(vanillaStarts(), "nothing playing");
        // Opening and closing the pause screen restarts the automatic track rather than adding a
        // second one.
        run("pause", "tick", "key ESCAPE", "tick");
        assertEquals(1, VanillaTracksTest.music().trim().split("\n").length, "the auto track played again");
        assertFalse(vanillaStarts(), "auto track playing (restarted, no longer vanilla's currentMusic)");

        vmp.playById("minecraft:music/game/piano2");
        assertFalse(vanillaStarts(), "manual track playing");
        vmp.togglePause();
        assertFalse(vanillaStarts(), "manual track paused");
        vmp.stop();
        // Puts the source back to USER for the next test.
        mpm.setCurrentSource(MusicPlayerManager.SongSource.USER);
    }

    /** Asks vanilla to start music on the next tick and says whether it did. */
    private static boolean vanillaStarts() {
        ((MusicManagerAccessor) Minecraft.getInstance().getMusicManager()).setNextSongDelay(0);
        // Limit -1 keeps the empty string after a final newline, so an empty list counts 1 and a
        // single line ending in a newline counts 2. A new sound raises the count.
        int before = VanillaTracksTest.music().split("\n", -1).length;
        run("tick");
        return VanillaTracksTest.music().split("\n", -1).length > before;
    }
}
