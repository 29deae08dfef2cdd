package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnotra.mixin.MusicManagerAccessor;
import net.minecraft.client.sounds.MusicManager;
import org.junit.jupiter.api.Test;

/** The host starts the mod through its entrypoint with its mixins applied, and M in a world opens the player. */
class HostStartTest extends HostTest {
    @Test
    void mInAWorldOpensThePlayerScreen() {
        assertTrue(MusicManagerAccessor.class.isAssignableFrom(MusicManager.class), "the agent applied the mixins");
        run("key M", "tick");
        assertEquals("none", screen(), "M outside a world opens nothing");

        run("join", "key M", "tick");
        assertEquals("com.pelnotra.MusicPlayerScreen", screen());
        assertTrue(text().contains("♫ Music Library"), "the frame shows the player");
    }
}
