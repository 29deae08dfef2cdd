// Stand-in for Minecraft's net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

/** A fixed-advance font: every character is 6 px wide, lines are 9 px high. */
public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    /** The longest prefix of text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / ADVANCE);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
