package com.pelnotra;

import com.pelnotra.gui.MusicPlayerScreen;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public class MusicPlayerMod implements ClientModInitializer {
    public static TrackManager trackManager;
    public static AudioPlayer audioPlayer;
    private static class_304 openMenuKey;

    @Override
    public void onInitializeClient() {
        trackManager = new TrackManager();
        audioPlayer = new AudioPlayer();

        // Runs on the playback thread after a track ends by itself. ONE replays the current index
        // and OFF stops after the last track. ALL, and OFF before the last track, advance, with
        // setCurrent wrapping from the last track to the first.
        audioPlayer.setOnTrackFinished(() -> {
            if (trackManager.getTracks().isEmpty()) return;


            if (PlayerState.repeatMode == PlayerState.RepeatMode.ONE) {
                Path path = trackManager.getTrackPath(trackManager.getCurrent());
                if (path != null) {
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

        openMenuKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.musicplayer.open",
                class_3675.class_307.field_1668,
                77,
                "category.musicplayer"
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop consumes every press queued since the last tick.
            while (openMenuKey.method_1436()) {
                client.method_1507(new MusicPlayerScreen(trackManager));
            }
        });
    }
}
