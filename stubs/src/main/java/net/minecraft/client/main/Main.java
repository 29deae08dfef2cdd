// Stand-in for the game's main class: the host program. It boots the client, calls the mod's entrypoints and runs
// typed commands (one a line from standard input, or through run(..) in tests) at 20 ticks a second.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import org.lwjgl.glfw.GLFW;

public class Main {
    private static final String EOF = "\u0000eof";

    private static Minecraft minecraft;
    private static final List<String> modMenuEntrypoints = new ArrayList<>();
    private static String bootReport = "";
    private static boolean quit;

    public static void main(String[] args) throws InterruptedException {
        boot();
        System.out.print(bootReport);
        System.out.flush();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!quit) {
            String line;
            while (!quit && (line = lines.poll()) != null) {
                if (line.equals(EOF)) {
                    quit = true;
                    break;
                }
                try {
                    System.out.print(run(line));
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                    e.printStackTrace();
                }
                System.out.flush();
            }
            if (quit) break;
            minecraft.tick();
            render();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        System.out.flush();
        System.exit(0);
    }

    /** Creates the client, loads its resources and calls the client entrypoints; later calls do nothing. */
    public static synchronized void boot() {
        if (minecraft != null) return;
        minecraft = new Minecraft();
        StringBuilder report = new StringBuilder();
        try {
            for (JsonObject mod : MixinAgent.modJsons()) {
                if (!mod.has("entrypoints")) continue;
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                for (String name : entryNames(entrypoints, "client")) {
                    ((ClientModInitializer) newInstance(name)).onInitializeClient();
                    report.append("entrypoint client: ").append(name).append('\n');
                }
                modMenuEntrypoints.addAll(entryNames(entrypoints, "modmenu"));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (!MixinAgent.active) {
            report.append("mixins: agent not active\n");
        } else {
            for (String target : MixinAgent.targets()) {
                try {
                    Class.forName(target);
                } catch (ClassNotFoundException e) {
                    report.append("mixin target missing: ").append(target).append('\n');
                }
            }
            synchronized (MixinAgent.APPLIED) {
                for (Map.Entry<String, Set<String>> applied : MixinAgent.APPLIED.entrySet()) {
                    for (String mixin : applied.getValue()) {
                        report.append("mixin applied: ").append(mixin).append(" -> ").append(applied.getKey()).append('\n');
                    }
                }
            }
        }
        bootReport = report.toString();
    }

    private static List<String> entryNames(JsonObject entrypoints, String key) {
        List<String> names = new ArrayList<>();
        if (entrypoints.has(key)) {
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
            }
        }
        return names;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create entrypoint " + className, e);
        }
    }

    /** Runs one command on the calling thread and returns what it prints. */
    public static String run(String line) {
        boot();
        String[] a = line.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        Screen screen = minecraft.gui.screen();
        switch (a[0]) {
            case "" -> {
            }
            case "key" -> {
                int key = keyCode(a[1]);
                int modifierKey = a.length > 2 ? modifierKey(a[2]) : 0;
                if (modifierKey != 0) GLFW.KEYS_DOWN.add(modifierKey);
                GLFW.KEYS_DOWN.add(key);
                KeyEvent event = new KeyEvent(key);
                if (screen == null || !screen.keyPressed(event)) {
                    KeyMapping.click(key);
                }
                GLFW.KEYS_DOWN.remove(key);
                GLFW.KEYS_DOWN.remove(modifierKey);
            }
            case "type" -> {
                String text = line.trim().substring(4).trim();
                if (screen != null) {
                    text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
                }
            }
            case "move" -> moveMouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "click" -> {
                double x = Double.parseDouble(a[1]);
                double y = Double.parseDouble(a[2]);
                int button = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                int modifierKey = a.length > 4 ? modifierKey(a[4]) : 0;
                if (modifierKey != 0) GLFW.KEYS_DOWN.add(modifierKey);
                moveMouse(x, y);
                MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button));
                GLFW.BUTTONS_DOWN.add(button);
                if (screen != null) screen.mouseClicked(event, false);
                GLFW.BUTTONS_DOWN.remove(button);
                Screen after = minecraft.gui.screen();
                if (after != null) after.mouseReleased(event);
                GLFW.KEYS_DOWN.remove(modifierKey);
            }
            case "drag" -> {
                double x1 = Double.parseDouble(a[1]);
                double y1 = Double.parseDouble(a[2]);
                double x2 = Double.parseDouble(a[3]);
                double y2 = Double.parseDouble(a[4]);
                MouseButtonInfo info = new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT);
                moveMouse(x1, y1);
                GLFW.BUTTONS_DOWN.add(GLFW.GLFW_MOUSE_BUTTON_LEFT);
                if (screen != null) screen.mouseClicked(new MouseButtonEvent(x1, y1, info), false);
                render(); // the game draws all the time: HUDs that poll the button see it held, then moved, then let go
                int steps = (int) Math.max(1, Math.ceil(Math.hypot(x2 - x1, y2 - y1) / 8));
                double x = x1;
                double y = y1;
                for (int i = 1; i <= steps; i++) {
                    double nx = x1 + (x2 - x1) * i / steps;
                    double ny = y1 + (y2 - y1) * i / steps;
                    moveMouse(nx, ny);
                    Screen current = minecraft.gui.screen();
                    if (current != null) current.mouseDragged(new MouseButtonEvent(nx, ny, info), nx - x, ny - y);
                    render();
                    x = nx;
                    y = ny;
                }
                GLFW.BUTTONS_DOWN.remove(GLFW.GLFW_MOUSE_BUTTON_LEFT);
                Screen current = minecraft.gui.screen();
                if (current != null) current.mouseReleased(new MouseButtonEvent(x2, y2, info));
                render();
            }
            case "scroll" -> {
                double x = Double.parseDouble(a[1]);
                double y = Double.parseDouble(a[2]);
                moveMouse(x, y);
                if (screen != null) screen.mouseScrolled(x, y, 0, Double.parseDouble(a[3]));
            }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    minecraft.tick();
                    render(); // the game draws between ticks, and the mod places some widgets while drawing
                }
            }
            case "join" -> {
                minecraft.level = new ClientLevel();
                minecraft.player = new LocalPlayer();
            }
            case "leave" -> {
                minecraft.level = null;
                minecraft.player = null;
            }
            case "hurt" -> {
                if (minecraft.player != null) {
                    minecraft.player.hurtTime = 10;
                } else {
                    out.append("no player\n");
                }
            }
            case "focus" -> minecraft.setWindowActive(a[1].equals("on"));
            case "pause" -> minecraft.gui.setScreen(new PauseScreen());
            case "modmenu" -> {
                for (String name : modMenuEntrypoints) {
                    ConfigScreenFactory<?> factory = ((ModMenuApi) newInstance(name)).getModConfigScreenFactory();
                    minecraft.gui.setScreen(factory.create(screen));
                }
            }
            case "screen" -> out.append(screen == null ? "none" : screen.getClass().getName()).append('\n');
            case "text" -> {
                for (String text : render().drawnText()) {
                    out.append(text).append('\n');
                }
            }
            case "png" -> {
                try {
                    ImageIO.write(render().image(), "png", new File(a[1]));
                } catch (IOException e) {
                    out.append("png failed: ").append(e.getMessage()).append('\n');
                }
            }
            case "sounds" -> out.append(minecraft.getSoundManager().describePlaying());
            case "dialog" -> {
                // What the next file or folder dialog answers (bare: cancelled), through the zenity stand-in (stubs/zenity)
                try {
                    Files.writeString(Path.of(System.getenv("FAKE_ZENITY_ANSWER")), line.trim().substring(6).trim());
                } catch (IOException e) {
                    out.append("dialog failed: ").append(e.getMessage()).append('\n');
                }
            }
            case "quit" -> quit = true;
            default -> out.append("unknown command: ").append(a[0]).append('\n');
        }
        return out.toString();
    }

    /** Draws a frame as the game does: the HUD (the game's, then the layers added to it), the open screen, the toasts. */
    private static GuiGraphicsExtractor render() {
        Window window = minecraft.getWindow();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        minecraft.gui.extractRenderState(graphics, DeltaTracker.ZERO);
        for (HudElement element : HudElementRegistry.ELEMENTS.values()) {
            element.render(graphics, DeltaTracker.ZERO);
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            int scale = window.getGuiScale();
            screen.extractRenderStateWithTooltip(graphics, (int) (minecraft.mouseHandler.xpos() / scale),
                    (int) (minecraft.mouseHandler.ypos() / scale), 0f);
        }
        minecraft.getToastManager().extractRenderState(graphics);
        return graphics;
    }

    private static void moveMouse(double x, double y) {
        int scale = minecraft.getWindow().getGuiScale();
        minecraft.mouseHandler.setPos(x * scale, y * scale);
    }

    /** The modifier key held down with a key or click. */
    private static int modifierKey(String name) {
        return switch (name) {
            case "shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "ctrl" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            default -> throw new IllegalArgumentException("unknown modifier: " + name);
        };
    }

    private static int keyCode(String name) {
        try {
            return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown key: " + name);
        }
    }
}
