// Stand-in for Fabric Loader's mixin start: a -javaagent that applies the mixin configs named in fabric.mod.json files.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public class MixinAgent implements ClassFileTransformer {
    /** Target class name to the mixins applied to it, in load order. */
    public static final Map<String, Set<String>> APPLIED = new LinkedHashMap<>();
    private static final List<Config> CONFIGS = new ArrayList<>();
    public static boolean active;

    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "com/google/", "net/fabricmc/loader/impl/launch/"};
    private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonObject mod : modJsons()) {
            if (!mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                // Only the config name is read from an object entry, and its environment field is
                // ignored, so a config marked for the server side is applied here too, whereas
                // Fabric Loader skips entries whose environment does not match the running side.
                String config = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                Mixins.addConfiguration(config);
            }
        }
        CONFIGS.addAll(Mixins.getConfigs());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent());
        active = true;
    }

    /** Every fabric.mod.json on the class path. */
    public static List<JsonObject> modJsons() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    /** The classes the loaded mixin configs target. */
    public static Set<String> targets() {
        Set<String> targets = new LinkedHashSet<>();
        for (Config config : CONFIGS) {
            targets.addAll(config.getConfig().getTargets());
        }
        return targets;
    }

    /** The mixins named by the @MixinMerged marks Mixin leaves on the members it adds to a class. */
    private static Set<String> mergedMixins(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        List<List<AnnotationNode>> annotations = new ArrayList<>();
        node.methods.forEach(m -> annotations.add(m.visibleAnnotations));
        node.fields.forEach(f -> annotations.add(f.visibleAnnotations));
        Set<String> mixins = new LinkedHashSet<>();
        for (List<AnnotationNode> list : annotations) {
            if (list == null) continue;
            for (AnnotationNode annotation : list) {
                if (!annotation.desc.equals(MIXIN_MERGED) || annotation.values == null) continue;
                for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                    if ("mixin".equals(annotation.values.get(i))) mixins.add((String) annotation.values.get(i + 1));
                }
            }
        }
        return mixins;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || redefined != null) return null;
        for (String prefix : SKIP) {
            if (className.startsWith(prefix)) return null;
        }
        String name = className.replace('/', '.');
        try {
            byte[] out = AgentMixinService.transformer.transformClassBytes(name, name, bytes);
            if (out == null || Arrays.equals(out, bytes)) return null;
            synchronized (APPLIED) {
                APPLIED.put(name, mergedMixins(out));
            }
            return out;
        } catch (Throwable t) {
            System.err.println("[MixinAgent] transforming " + name + " failed");
            t.printStackTrace();
            return null;
        }
    }
}
