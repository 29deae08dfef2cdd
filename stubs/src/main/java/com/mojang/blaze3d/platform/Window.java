// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

/** A fixed 1920x1080 window at GUI scale 2 (960x540 GUI pixels). */
public class Window {
    private final int screenWidth = 1920;
    private final int screenHeight = 1080;
    private final int guiScale = 2;

    public long handle() { return 1L; }
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public int getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return screenWidth / guiScale; }
    public int getGuiScaledHeight() { return screenHeight / guiScale; }
    public boolean isFullscreen() { return false; }
}
