// Stand-in for Minecraft's net.minecraft.client.KeyMapping.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Every mapping created, in creation order. */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** Host side: a press of the GLFW key code clicks every mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping m : ALL) {
            if (m.key == key) m.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) { return event.key() == key; }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
