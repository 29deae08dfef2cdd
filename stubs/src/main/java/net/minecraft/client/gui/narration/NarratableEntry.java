// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry.
package net.minecraft.client.gui.narration;

/** The stand-in has no narrator; this only marks what a screen could narrate. */
public interface NarratableEntry {
}
