// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent.
package net.minecraft.client.input;

/** key: a GLFW key code; modifiers: GLFW modifier bits (1 shift, 2 control). */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == 256; }
}
