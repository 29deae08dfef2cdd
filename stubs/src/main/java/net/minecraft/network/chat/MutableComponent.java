// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;

    MutableComponent(String text) { this.text = text; }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        this.style = op.apply(style);
        return this;
    }

    @Override public String getString() { return text; }
    @Override public Style getStyle() { return style; }
    /**
     * The game's toString wraps the text, e.g. literal{text}.
     */
    @Override public String toString() { return text; }
}
