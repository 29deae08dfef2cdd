package com.pelnotra;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class MusicPlayerMod implements ClientModInitializer {
    public static final String MOD_ID = "musicplayer";

    public static KeyMapping keyOpenUI;
    public static KeyMapping keyPrevious;
    public static KeyMapping keyPlayPause;
    public static KeyMapping keyNext;
    public static KeyMapping keyStop;

    @Override
    public void onInitializeClient() {
        KeyMapping.Category category = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath(MOD_ID, "category")
        );

        keyOpenUI     = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.open",      GLFW.GLFW_KEY_M,             category));
        keyPrevious   = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.previous",  GLFW.GLFW_KEY_LEFT_BRACKET,  category));
        keyPlayPause  = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.playpause", GLFW.GLFW_KEY_P,             category));
        keyNext       = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.next",      GLFW.GLFW_KEY_RIGHT_BRACKET, category));
        keyStop       = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.stop",      GLFW.GLFW_KEY_K,             category));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs before the key checks, so a track that just ended is cleared before next or
            // previous read the index.
            MusicController.tick();

            // consumeClick comes first so the press is used up even when the screen can't open; it
            // only opens in a world with no other screen shown.
            if (keyOpenUI.consumeClick() && client.player != null && client.screen == null) {
                client.setScreen(new MusicPlayerScreen());
            }
            // These keys work with or without a screen or world, because they only act on
            // MusicController state.
            if (keyPrevious.consumeClick()) {
                MusicController.previous();
            }
            if (keyPlayPause.consumeClick()) {
                MusicController.togglePause();
            }
            if (keyNext.consumeClick()) {
                MusicController.next();
            }
            if (keyStop.consumeClick()) {
                MusicController.stop();
            }
        });
    }
}
