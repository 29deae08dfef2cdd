// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Reads assets/<namespace>/<path> from the classpath. */
public class ResourceManager {
    /**
     * Files come from this loader's classpath, not Minecraft's resource packs; getResource gives
     * the first copy of getResourceStack, where Minecraft gives the last.
     */
    private final ClassLoader loader = ResourceManager.class.getClassLoader();

    private static String file(Identifier id) { return "assets/" + id.getNamespace() + "/" + id.getPath(); }

    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource(file(id));
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    /** Every copy of the file on the classpath, in classpath order. */
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(file(id)))) out.add(new Resource(url));
        } catch (IOException ignored) {
        }
        return out;
    }

    public InputStream open(Identifier id) throws IOException {
        Optional<Resource> res = getResource(id);
        if (res.isEmpty()) throw new FileNotFoundException(id.toString());
        return res.get().open();
    }
}
