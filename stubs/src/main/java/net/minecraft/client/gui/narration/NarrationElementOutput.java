// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput.
package net.minecraft.client.gui.narration;

/** The stand-in has no narrator: nothing is ever written to it. */
public interface NarrationElementOutput {
}
