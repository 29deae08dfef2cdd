// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent.
package net.minecraft.client.input;

/** key: a GLFW key code. */
public record KeyEvent(int key) {
    public boolean isEscape() { return key == 256; }
}
