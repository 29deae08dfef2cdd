// Stand-in for Minecraft's SoundManager: the sound events of every sounds.json, played through its SoundEngine.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;

/** Loads every assets/<ns>/sounds.json on the classpath. The host calls tick() once per client tick. */
public class SoundManager {
    public static final Sound EMPTY_SOUND =
            new Sound(Identifier.fromNamespaceAndPath("minecraft", "empty"), 1, Sound.Type.FILE);
    public static final Sound INTENTIONALLY_EMPTY_SOUND =
            new Sound(Identifier.fromNamespaceAndPath("minecraft", "intentionally_empty"), 1, Sound.Type.FILE);
    public static final WeighedSoundEvents INTENTIONALLY_EMPTY_SOUND_EVENT = new WeighedSoundEvents();

    static {
        INTENTIONALLY_EMPTY_SOUND_EVENT.addSound(INTENTIONALLY_EMPTY_SOUND);
    }

    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine;

    public SoundManager(ResourceManager resourceManager) {
        soundEngine = new SoundEngine(this, resourceManager);
        try {
            load(resourceManager);
        } catch (IOException | URISyntaxException e) {
            // Any sounds.json that fails to read or parse ends construction with an exception; the
            // game loads it during a resource reload and skips a pack's broken file with a
            // warning.
            throw new IllegalStateException("cannot load sounds.json", e);
        }
    }

    public void play(SoundInstance instance) {
        soundEngine.play(instance);
    }

    public void stop(SoundInstance instance) {
        soundEngine.stop(instance);
    }

    /** Stops the sounds of that event and source; null matches any. */
    public void stop(Identifier id, SoundSource source) {
        soundEngine.stop(id, source);
    }

    public boolean isActive(SoundInstance instance) {
        return soundEngine.isActive(instance);
    }

    /** Null for an event no sounds.json lists. */
    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return registry.get(id);
    }

    public Collection<Identifier> getAvailableSounds() {
        return registry.keySet();
    }

    public void updateSourceVolume(SoundSource source, float volume) {
        soundEngine.updateCategoryVolume(source, volume);
    }

    /** One client tick (50 ms) of playing time; sounds whose file has played to the end stop. */
    public void tick() {
        soundEngine.tick();
    }

    /** One line per playing sound, each ending in a newline: {@code event variant playing|paused|stopped playedMs}. */
    public String describePlaying() {
        StringBuilder out = new StringBuilder();
        soundEngine.describe().forEach(line -> out.append(line).append('\n'));
        return out.toString();
    }

    /**
     * Reads the sounds.json of every namespace, in classpath order, then builds the events. A {"type": "event"} entry
     * is the named event itself, nested in the list.
     */
    private void load(ResourceManager resourceManager) throws IOException, URISyntaxException {
        Map<Identifier, List<JsonElement>> entries = new LinkedHashMap<>();
        // The game takes the namespaces from its resource manager; here they are the assets
        // folders found on the classpath.
        for (String namespace : namespaces(SoundManager.class.getClassLoader())) {
            Identifier file = Identifier.fromNamespaceAndPath(namespace, "sounds.json");
            for (Resource resource : resourceManager.getResourceStack(file)) {
                try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> event : JsonParser.parseReader(reader).getAsJsonObject()
                            .entrySet()) {
                        JsonObject definition = event.getValue().getAsJsonObject();
                        // Entries from later files are always appended; the game's "replace":
                        // true, which clears earlier entries, is not read here.
                        entries.computeIfAbsent(Identifier.fromNamespaceAndPath(namespace, event.getKey()),
                                k -> new ArrayList<>()).addAll(definition.getAsJsonArray("sounds").asList());
                    }
                }
            }
        }
        entries.keySet().forEach(id -> registry.put(id, new WeighedSoundEvents()));
        entries.forEach((id, list) -> {
            for (JsonElement element : list) {
                JsonObject sound = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
                Identifier name = Identifier.parse(element.isJsonObject() ? sound.get("name").getAsString() : element.getAsString());
                // Only name, weight and type are read; the game also reads each entry's volume,
                // pitch, stream, preload and attenuation_distance.
                int weight = sound.has("weight") ? sound.get("weight").getAsInt() : 1;
                if (sound.has("type") && sound.get("type").getAsString().equals("event")) {
                    registry.get(id).addSound(registry.get(name));
                } else {
                    registry.get(id).addSound(new Sound(name, weight, Sound.Type.FILE));
                }
            }
        });
    }

    /** The folders under assets/ in every classpath directory and jar (ClassLoader.getResources("assets")). */
    private static Set<String> namespaces(ClassLoader loader) throws IOException, URISyntaxException {
        Set<String> namespaces = new TreeSet<>();
        for (URL url : Collections.list(loader.getResources("assets"))) {
            if (url.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    jar.stream().map(e -> e.getName().split("/")).filter(p -> p.length > 1 && p[0].equals("assets"))
                            .forEach(p -> namespaces.add(p[1]));
                }
            } else {
                try (Stream<Path> dirs = Files.list(Path.of(url.toURI()))) {
                    dirs.filter(Files::isDirectory).forEach(d -> namespaces.add(d.getFileName().toString()));
                }
            }
        }
        return namespaces;
    }
}
