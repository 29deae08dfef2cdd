// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

/** A texture "on the GPU": here the uploaded pixels, which blit draws. */
public abstract class AbstractTexture implements AutoCloseable {
    protected BufferedImage uploaded;

    /** The uploaded pixels, or null when nothing was uploaded or the texture is closed. */
    public BufferedImage image() { return uploaded; }

    @Override
    public void close() { uploaded = null; }
}
