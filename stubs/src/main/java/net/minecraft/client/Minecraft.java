// Stand-in for the game client: one instance holding the host's parts; Main drives its ticks.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Gui gui;
    public final Font font;
    public final MouseHandler mouseHandler = new MouseHandler();
    public ClientLevel level;
    public LocalPlayer player;
    /** Key mappings registered through Fabric API (the game's options list). */
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    private final Window window;
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final SoundManager soundManager;
    private final MusicManager musicManager;
    private final ToastManager toastManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean windowActive = true;

    public Minecraft() {
        instance = this;
        window = new Window();
        resourceManager = new ResourceManager();
        textureManager = new TextureManager(resourceManager);
        font = new Font();
        gui = new Gui(this);
        soundManager = new SoundManager(resourceManager);
        musicManager = new MusicManager(this);
        toastManager = new ToastManager(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Queues the task for the client thread; it runs at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean active) {
        windowActive = active;
    }

    /** One client tick: queued tasks, the screen, the HUD and toasts, music, sounds, the player, then END_CLIENT_TICK. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        gui.tick();
        toastManager.tick();
        musicManager.tick();
        soundManager.tick();
        // In the game the player's own tick counts hurtTime down; this stub does it here, once per
        // client tick, and runs no other player logic.
        if (player != null && player.hurtTime > 0) {
            player.hurtTime--;
        }
        // Only END_CLIENT_TICK fires in this stub; with Fabric API the game also fires
        // START_CLIENT_TICK at the start of each tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
