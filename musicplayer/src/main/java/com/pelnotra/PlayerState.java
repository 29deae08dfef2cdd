/*
 * Static repeat mode and volume percentage shared by the player.
 */
package com.pelnotra;

public class PlayerState {
    public enum RepeatMode {
        OFF, ONE, ALL
    }

    public static RepeatMode repeatMode = RepeatMode.OFF;
    public static int volumePercent = 100;
}
