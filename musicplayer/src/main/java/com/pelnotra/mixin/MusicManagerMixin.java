package com.pelnotra.mixin;

import com.pelnotra.AudioEngine;
import com.pelnotra.MusicPlayerManager;
import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.hud.MiniPlayerHud;
import com.pelnotra.player.SoundtrackStateManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into Minecraft's MusicManager to:
 *   1. Suppress auto background music when a manual song or immersive track is playing
 *   2. Detect auto-track changes to update SoundtrackStateManager and trigger HUD slide-in
 *   3. Pause music while the PauseScreen is open and resume it afterwards
 *   4. When a manual song stops, shorten the delay so ambient music resumes soon
 */
@Mixin(MusicManager.class)
public class MusicManagerMixin {

    /**
     * These alias MusicManager's own fields, so writes here change vanilla scheduling state.
     */
    @Shadow @Final private Minecraft minecraft;
    @Shadow private SoundInstance currentMusic;
    @Shadow private int nextSongDelay;

    /**
     * Edge-detection flags holding the previous tick's state, per MusicManager instance.
     */
    private boolean wasManualPlaying = false;
    private boolean wasSuppressing = false;
    private boolean wasPauseScreen = false;
    private boolean wasEnginePlaying = false;

    // ── Core suppression ─────────────────────────────────────────────────────

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void onTickHead(CallbackInfo ci) {
        // Any failure is printed and swallowed so the client tick keeps running.
        try {
            // Handle PauseScreen — pause immediately when screen opens, only pause engine if setting enabled
            boolean isPauseScreen = minecraft.gui.screen() instanceof PauseScreen;
            if (isPauseScreen) {
                // Runs only on the first tick the pause screen is seen.
                if (!wasPauseScreen) {
                    SoundtrackStateManager ssm = SoundtrackStateManager.getInstance();
                    ssm.pauseImmediate();
                    // Stop any vanilla music that was playing
                    if (currentMusic != null) {
                        minecraft.getSoundManager().stop(currentMusic);
                        // Cleared so the field no longer refers to the stopped sound.
                        currentMusic = null;
                    }
                    nextSongDelay = Integer.MAX_VALUE;
                    // Only pause custom tracks if pause_music_pause_screen is enabled
                    MusicPlayerConfig cfg = MusicPlayerConfig.getInstance();
                    if (cfg.isPauseOnPauseScreen()) {
                        MusicPlayerManager mpm = MusicPlayerManager.getInstance();
                        if (mpm.getCurrentSource() == MusicPlayerManager.SongSource.USER) {
                            AudioEngine eng = mpm.getEngine();
                            // Marks only a song this code paused, so a song the user had already
                            // paused stays paused afterwards.
                            if (eng.isActive() && !eng.isPaused()) {
                                eng.togglePause();
                                wasEnginePlaying = true;
                            }
                        }

                    }
                }
                wasPauseScreen = true;
                // The vanilla tick is skipped for the whole time the pause screen is open.
                ci.cancel();
                return;
            }
            // Runs on the first tick after the pause screen closes, then falls through to the
            // normal suppression logic in the same tick.
            if (wasPauseScreen) {
                // Immediately resume auto soundtracks when leaving PauseScreen
                SoundtrackStateManager.getInstance().resumeImmediate();
                // Resume engine if it was paused by the pause feature
                if (wasEnginePlaying) {
                    wasEnginePlaying = false;
                    MusicPlayerManager mpm = MusicPlayerManager.getInstance();
                    if (mpm.getCurrentSource() == MusicPlayerManager.SongSource.USER) {
                        AudioEngine eng = mpm.getEngine();
                        // Toggles only if the engine is still paused, so a song resumed in the
                        // meantime is not paused again.
                        if (eng.isPaused()) eng.togglePause();
                    }
                }
                wasPauseScreen = false;
            }
            SoundtrackStateManager ssm = SoundtrackStateManager.getInstance();
            boolean isManual = ssm.isManualPlaying();
            boolean suppress = shouldSuppressAutoSchedule();

            if (suppress) {
                wasSuppressing = true;
                // Reasserted every tick while suppressing, not only on the transition.
                nextSongDelay = Integer.MAX_VALUE;
            } else {
                wasSuppressing = false;

                // True here only on the tick manual playback ended, because manual playing always
                // suppresses. 100 ticks at 20 ticks/s is about 5 s.
                if (wasManualPlaying) {
                    // Manual song just stopped — schedule a quick re-trigger.
                    // Set delay to 100 ticks (~5 s) so the next ambient track starts fast.
                    nextSongDelay = 100;
                }
            }

            // Recorded after the check so the next tick compares against this one.
            wasManualPlaying = isManual;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // ── Auto-track change detection ───────────────────────────────────────────

    @Inject(method = "startPlaying", at = @At("TAIL"))
    private void onStartPlaying(Music music, CallbackInfo ci) {
        try {
            SoundtrackStateManager ssm = SoundtrackStateManager.getInstance();

            // Don't override auto state if someone is manually playing something
            if (!ssm.isManualPlaying() && currentMusic != null) {
                ssm.captureAutoMusic(music, currentMusic);

                // An unbound holder has no value to read.
                if (music.sound().isBound()) {
                    SoundEvent event = music.sound().value();
                    prettifyPath(event.location().getPath());
                    MiniPlayerHud.triggerSlideIn();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * HEAD clears auto state before vanilla stops the sound. The descriptor selects the
     * no-argument overload.
     */
    @Inject(method = "stopPlaying()V", at = @At("HEAD"))
    private void onStopPlaying(CallbackInfo ci) {
        try {
            SoundtrackStateManager.getInstance().clearAutoMusic();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Suppress auto-scheduling when:
     *   • A custom song is playing (USER source)
     *   • A manual track is playing or paused
     *   • An auto soundtrack is playing or paused
     */
    private static boolean shouldSuppressAutoSchedule() {
        // Checked in priority order: user song, then manual track, then auto soundtrack.
        MusicPlayerManager.SongSource source = MusicPlayerManager.getInstance().getCurrentSource();

        // A custom song is active → suppress auto-scheduling so vanilla music won't interrupt.
        if (source == MusicPlayerManager.SongSource.USER) {
            return true;
        }

        SoundtrackStateManager ssm = SoundtrackStateManager.getInstance();

        // Manual play action started → always suppress regardless of config
        if (ssm.isManualPlaying() || ssm.isManualPaused()) {
            return true;
        }

        // Auto-soundtrack music still playing or paused →
        // suppress vanilla ambient music so it can't schedule on top
        return ssm.isAutoPlaying() || ssm.isAutoPaused();
    }

    /**
     * Strips the "music/" and "record/" prefixes, turns underscores into spaces and capitalizes
     * after each space. Example: "record/some_track" gives "Some Track". If nothing is left, the
     * raw path is returned.
     */
    private static String prettifyPath(String path) {
        String name = path.replace("music/", "").replace("record/", "").replace("_", " ");
        if (name.isEmpty()) return path;
        StringBuilder sb = new StringBuilder();
        boolean nextUpper = true;
        for (char c : name.toCharArray()) {
            if (c == ' ') { sb.append(c); nextUpper = true; }
            else if (nextUpper) { sb.append(Character.toUpperCase(c)); nextUpper = false; }
            else { sb.append(c); }
        }
        return sb.toString();
    }
}
