// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager.
package net.minecraft.client.renderer.texture;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final ResourceManager resourceManager;
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public TextureManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    /** Registering over an id closes the texture it replaces. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The registered texture, else the PNG at assets/<ns>/<path> loaded and registered; null when there is none. */
    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture tex = byPath.get(id);
        if (tex != null) return tex;
        try (InputStream in = resourceManager.open(id)) {
            DynamicTexture loaded = new DynamicTexture(id::toString, NativeImage.read(in));
            loaded.upload();
            byPath.put(id, loaded);
            return loaded;
        } catch (Exception e) {
            return null;
        }
    }
}
