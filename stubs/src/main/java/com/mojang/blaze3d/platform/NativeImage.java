// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An ARGB image held in a Java2D BufferedImage. */
public class NativeImage implements AutoCloseable {
    private BufferedImage pixels;

    /**
     * useCalloc is ignored here. Minecraft's NativeImage uses it to choose how its native pixel
     * memory is allocated.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private NativeImage(BufferedImage image) { this.pixels = image; }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Could not load image: not a supported image format");
        BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        img.getGraphics().drawImage(src, 0, 0, null);
        return new NativeImage(img);
    }

    public int getWidth() { return pixels.getWidth(); }
    public int getHeight() { return pixels.getHeight(); }

    /** ARGB. */
    public int getPixel(int x, int y) { return pixels.getRGB(x, y); }

    @Override
    public void close() { pixels = null; }
}
