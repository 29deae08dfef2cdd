// Stand-in for Minecraft's MusicManager: counts nextSongDelay down and plays the situational music.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.Musics;
import net.minecraft.util.RandomSource;

/**
 * Menu music with no level, game music in a world. Mixin target: its field and method names are the ones the mod's
 * mixins name.
 */
public class MusicManager {
    private final RandomSource random = RandomSource.create();
    private final Minecraft minecraft;
    private SoundInstance currentMusic;
    private int nextSongDelay = 100;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Music that must replace the current one (menu music) stops it; once the current music is no longer active it is
     * cleared and the next song waits minDelay..maxDelay ticks.
     */
    public void tick() {
        Music music = minecraft.level == null ? Musics.MENU : Musics.GAME;
        if (currentMusic != null) {
            if (music.replaceCurrentMusic() && !music.sound().value().location().equals(currentMusic.getLocation())) {
                minecraft.getSoundManager().stop(currentMusic);
                nextSongDelay = between(0, music.minDelay() / 2);
            }
            if (!minecraft.getSoundManager().isActive(currentMusic)) {
                currentMusic = null;
                nextSongDelay = Math.min(nextSongDelay, between(music.minDelay(), music.maxDelay()));
            }
        }
        nextSongDelay = Math.min(nextSongDelay, music.maxDelay());
        if (currentMusic == null && nextSongDelay-- <= 0) {
            startPlaying(music);
        }
    }

    public void startPlaying(Music music) {
        currentMusic = SimpleSoundInstance.forMusic(music.sound().value());
        minecraft.getSoundManager().play(currentMusic);
        nextSongDelay = Integer.MAX_VALUE;
    }

    /** Stops the current music; the next song waits 100 ticks more. */
    public void stopPlaying() {
        if (currentMusic != null) {
            minecraft.getSoundManager().stop(currentMusic);
            currentMusic = null;
        }
        nextSongDelay = (int) Math.min((long) nextSongDelay + 100, Integer.MAX_VALUE);
    }

    private int between(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
