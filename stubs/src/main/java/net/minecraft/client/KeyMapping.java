// Stand-in for Minecraft's net.minecraft.client.KeyMapping.
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.key = key;
    }

    /** Host side: a press of the GLFW key code clicks every registered mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping m : Minecraft.getInstance().keyMappings) {
            if (m.key == key) m.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) { return event.key() == key; }

    public static final class Category {
        public static Category register(Identifier id) { return new Category(); }
    }
}
