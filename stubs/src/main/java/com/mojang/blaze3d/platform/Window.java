// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

/** A fixed 1920x1080 window at GUI scale 2 (960x540 GUI pixels). */
public class Window {
    private final long handle;
    private final int screenWidth;
    private final int screenHeight;
    private final int guiScale;

    public Window() { this(1L, 1920, 1080, 2); }

    public Window(long handle, int screenWidth, int screenHeight, int guiScale) {
        this.handle = handle;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.guiScale = guiScale;
    }

    public long handle() { return handle; }
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public int getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return screenWidth / guiScale; }
    public int getGuiScaledHeight() { return screenHeight / guiScale; }
    public boolean isFullscreen() { return false; }
}
