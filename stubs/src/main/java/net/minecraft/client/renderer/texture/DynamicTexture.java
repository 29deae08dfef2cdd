// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * The label is ignored here, while the game names its GPU texture with it.
 */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    /** Copies the image's pixels into the texture. */
    public void upload() {
        int w = pixels.getWidth(), h = pixels.getHeight();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, pixels.getPixel(x, y));
        uploaded = img;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
