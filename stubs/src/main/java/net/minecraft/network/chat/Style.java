// Stand-in for Minecraft's net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

/**
 * Keeps only bold, unlike Minecraft's full Style.
 */
public final class Style {
    public static final Style EMPTY = new Style(false);
    private final boolean bold;

    private Style(boolean bold) { this.bold = bold; }

    public Style withBold(Boolean bold) { return new Style(Boolean.TRUE.equals(bold)); }
    public boolean isBold() { return bold; }
}
