// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo.
package net.minecraft.client.input;

/** button: 0 left, 1 right, 2 middle. */
public record MouseButtonInfo(int button) {
}
