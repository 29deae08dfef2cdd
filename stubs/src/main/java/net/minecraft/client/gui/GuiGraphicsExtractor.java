// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Draws one frame, in GUI pixels, into a Java2D image, and records every piece of text drawn
 * ("X Y text") so the host can print it.
 */
public class GuiGraphicsExtractor {
    private static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
    private static final java.awt.Font BOLD = PLAIN.deriveFont(java.awt.Font.BOLD);

    private final BufferedImage image;
    private final Graphics2D g;
    private final List<String> drawnText = new ArrayList<>();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    /** A black frame of width x height GUI pixels. */
    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
    }

    public BufferedImage image() { return image; }

    /** One line per text draw, in draw order: "X Y text". */
    public List<String> drawnText() { return drawnText; }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        drawText(font, text, x, y, argb, shadow, false);
    }

    public void text(Font font, String text, int x, int y, int argb) {
        text(font, text, x, y, argb, true);
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        String s = text.getString();
        drawText(font, s, centerX - font.width(s) / 2, y, argb, true, text.getStyle().isBold());
    }

    /** Draws the part u0..u1, v0..v1 (0..1) of a texture into the rectangle x0,y0 - x1,y1. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
        BufferedImage img = tex == null ? null : tex.image();
        if (img == null) { // the game's missing texture: magenta and black quarters
            int mx = (x0 + x1) / 2, my = (y0 + y1) / 2;
            fill(x0, y0, mx, my, 0xFFF800F8);
            fill(mx, my, x1, y1, 0xFFF800F8);
            fill(mx, y0, x1, my, 0xFF000000);
            fill(x0, my, mx, y1, 0xFF000000);
            return;
        }
        int w = img.getWidth(), h = img.getHeight();
        g.drawImage(img, x0, y0, x1, y1, Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w), Math.round(v1 * h), null);
    }

    /** Clips later drawing to x0,y0 - x1,y1 (inside any clip already active) until disableScissor. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Rectangle r = new Rectangle(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        if (r.isEmpty()) r = new Rectangle(x0, y0, 0, 0);
        scissors.push(r);
        g.setClip(r);
    }

    public void disableScissor() {
        scissors.pop();
        g.setClip(scissors.isEmpty() ? null : scissors.peek());
    }

    private void drawText(Font font, String text, int x, int y, int argb, boolean shadow, boolean bold) {
        // As in the game, null text and fully transparent colours draw nothing.
        if (text == null || text.isEmpty() || (argb >>> 24) == 0) return;
        Rectangle box = new Rectangle(x, y, font.width(text), font.lineHeight);
        Rectangle clip = scissors.isEmpty() ? new Rectangle(0, 0, image.getWidth(), image.getHeight()) : scissors.peek();
        if (!box.intersects(clip)) return;
        drawnText.add(x + " " + y + " " + text);
        g.setFont(bold ? BOLD : PLAIN);
        if (shadow) {
            int rgb = argb & 0xFFFFFF;
            int dark = (argb & 0xFF000000) | ((rgb >> 2) & 0x3F3F3F);
            glyphs(text, x + 1, y + 1, dark);
        }
        glyphs(text, x, y, argb);
    }

    private void glyphs(String text, int x, int y, int argb) {
        g.setColor(new Color(argb, true));
        int i = 0;
        for (int cp : text.codePoints().toArray()) {
            g.drawString(new String(Character.toChars(cp)), x + i * Font.ADVANCE, y + 7);
            i++;
        }
    }
}
