package com.pelnotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnotra.mixin.MusicManagerAccessor;
import net.minecraft.client.main.Main;
import net.minecraft.client.sounds.MusicManager;
import org.junit.jupiter.api.Test;

/** The host starts the mod through its entrypoint with its mixins applied, and M in a world opens the player. */
class HostStartTest {
    @Test
    void mInAWorldOpensThePlayerScreen() {
        Main.boot();
        assertTrue(MusicManagerAccessor.class.isAssignableFrom(MusicManager.class), "the agent applied the mixins");
        Main.run("key M");
        Main.run("tick");
        assertEquals("none", Main.run("screen").trim(), "M outside a world opens nothing");

        Main.run("join");
        Main.run("key M");
        Main.run("tick");
        assertEquals("com.pelnotra.MusicPlayerScreen", Main.run("screen").trim());
        assertTrue(Main.run("text").contains("♫ Music Library"), "the frame shows the player");
    }
}
