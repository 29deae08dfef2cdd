// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo.
package net.minecraft.client.input;

/** button: 0 left, 1 right, 2 middle; modifiers: GLFW modifier bits (1 shift, 2 control). */
public record MouseButtonInfo(int button, int modifiers) {
}
