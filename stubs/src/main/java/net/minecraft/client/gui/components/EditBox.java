// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field. It edits only while focused; every change goes to the responder. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int displayPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = Math.min(cursorPos, maxLength);
            onValueChange();
        }
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    /** Inserts at the cursor, cut to what still fits under the maximum length. */
    private void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        value = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        cursorPos += text.length();
        onValueChange();
    }

    /** Deletes count characters after the cursor, or before it when count is negative. */
    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursorPos = from;
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() { return visible && isFocused(); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Only these six keys act in this stub; the game's box also selects with Shift, jumps by
        // words with Control, and handles select-all, copy, cut and paste.
        switch (event.key()) {
            case 259 -> deleteChars(-1);                                   // BACKSPACE
            case 261 -> deleteChars(1);                                    // DELETE
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);            // LEFT
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1); // RIGHT
            case 268 -> cursorPos = 0;                                     // HOME
            case 269 -> cursorPos = value.length();                        // END
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int cp = event.codepoint();
        // Control codes, DEL and the section sign are refused here, as in the game, but this stub
        // has no input filter and no uneditable state.
        if (!canConsumeInput() || cp < 32 || cp == 127 || cp == 0xA7) return false;
        insertText(new String(Character.toChars(cp)));
        return true;
    }

    /** A click puts the cursor at the clicked character. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int chars = (int) Math.round((event.x() - getX() - 4) / Font.ADVANCE);
        cursorPos = Math.max(0, Math.min(value.length(), displayPos + chars));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int inner = width - 8;
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint.getString(), x + 4, textY, 0xFF707070, true);
        }
        displayPos = Math.min(displayPos, cursorPos);
        while (font.width(value.substring(displayPos, cursorPos)) > inner) displayPos++;
        graphics.text(font, font.plainSubstrByWidth(value.substring(displayPos), inner), x + 4, textY, 0xFFE0E0E0, true);
        // The cursor is drawn on every frame here, where the game blinks it and draws an
        // underscore instead when it sits at the end of the text.
        if (isFocused()) {
            int cx = x + 4 + font.width(value.substring(displayPos, cursorPos));
            graphics.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
