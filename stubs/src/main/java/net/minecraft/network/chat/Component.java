// Stand-in for Minecraft's net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    Style getStyle();

    static MutableComponent literal(String text) { return new MutableComponent(text); }

    /** A new instance on every call, as in the game. */
    static MutableComponent empty() { return new MutableComponent(""); }
}
