// Stand-in for Minecraft's SoundSource: the volume categories of the game's options.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, UI
}
