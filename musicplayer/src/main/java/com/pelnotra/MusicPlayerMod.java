package com.pelnotra;

import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.hud.AudioVisualizerHud;
import com.pelnotra.hud.MiniPlayerHud;
import com.pelnotra.hud.NotificationManager;
import com.pelnotra.hud.NowPlayingHud;

import java.nio.file.Path;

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

    public static TrackManager trackManager;
    public static AudioEngine audioPlayer;

    public static KeyMapping keyOpenUI;
    public static KeyMapping keyPrevious;
    public static KeyMapping keyPlayPause;
    public static KeyMapping keyNext;
    public static KeyMapping keyStop;
    private static KeyMapping keyVolume;

    private static boolean albumArtLoaded = false;

    @Override
    public void onInitializeClient() {
        trackManager = new TrackManager();
        audioPlayer = new AudioEngine();

        // Runs on the playback thread after a track ends by itself or fails. ONE replays the current
        // index unless it failed (it would fail again at once, without end) and OFF stops after the
        // last track. ALL, and OFF before the last track, advance, with
        // setCurrent wrapping from the last track to the first.
        audioPlayer.setOnTrackFinished(() -> {
            if (trackManager.getTracks().isEmpty()) return;


            if (PlayerState.repeatMode == PlayerState.RepeatMode.ONE) {
                Path path = trackManager.getTrackPath(trackManager.getCurrent());
                if (path != null && !audioPlayer.lastPlayFailed()) {
                    audioPlayer.play(path.toFile());
                }
            } else if (PlayerState.repeatMode == PlayerState.RepeatMode.OFF &&
                    trackManager.getCurrent() == trackManager.getTracks().size() - 1) {
                return;
            } else {

                trackManager.setCurrent(trackManager.getCurrent() + 1);
                Path nextPath = trackManager.getTrackPath(trackManager.getCurrent());
                if (nextPath != null) {
                    audioPlayer.play(nextPath.toFile());
                }
            }
        });

        MiniPlayerHud.init();
        NotificationManager.init();
        NowPlayingHud.init();
        AudioVisualizerHud.init();

        KeyMapping.Category category = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath(MOD_ID, "category")
        );

        keyOpenUI     = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.open",      GLFW.GLFW_KEY_M,             category));
        keyPrevious   = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.previous",  GLFW.GLFW_KEY_LEFT_BRACKET,  category));
        keyPlayPause  = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.playpause", GLFW.GLFW_KEY_P,             category));
        keyNext       = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.next",      GLFW.GLFW_KEY_RIGHT_BRACKET, category));
        keyStop       = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.stop",      GLFW.GLFW_KEY_K,             category));
        keyVolume     = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.volume",    GLFW.GLFW_KEY_N,             category));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Resources are loaded by the first client tick, so the album art textures are
            // registered then, once.
            if (!albumArtLoaded) {
                albumArtLoaded = true;
                AlbumArtManager.getInstance().init();
            }

            // These run before the key checks, so a track that just ended is cleared before next or
            // previous read the index.
            MusicController.tick();
            MusicPlayerManager.getInstance().tick(client);

            // consumeClick comes first so the press is used up even when the screen can't open; it
            // only opens in a world with no other screen shown.
            if (keyOpenUI.consumeClick() && client.player != null && client.gui.screen() == null) {
                client.gui.setScreen(MusicPlayerConfig.getInstance().isNewUiEnabled()
                        ? new MusicPlayerScreen() : new MusicPlayerScreenLegacy());
            }
            // These keys work with or without a screen or world, because they only act on
            // MusicPlayerManager state.
            if (keyPrevious.consumeClick()) {
                MusicPlayerManager.getInstance().previousTrack();
            }
            if (keyPlayPause.consumeClick()) {
                MusicPlayerManager.getInstance().togglePlayPause();
            }
            if (keyNext.consumeClick()) {
                MusicPlayerManager.getInstance().nextTrack();
            }
            if (keyStop.consumeClick()) {
                MusicPlayerManager.getInstance().stop();
            }
            // Sets the player's volume to the "Keybind Vol." level and shows the indicator.
            if (keyVolume.consumeClick()) {
                MusicPlayerConfig config = MusicPlayerConfig.getInstance();
                float level = config.getCustomVolumeKeybindLevel();
                config.setVolume(level);
                MusicPlayerManager.getInstance().getEngine().setVolume(level);
                MiniPlayerHud.showVolumeIndicator(level);
            }
        });
    }

    public static KeyMapping getOpenGuiKey() {
        return keyOpenUI;
    }
}
