// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent.
package net.minecraft.client.input;

/** x and y in GUI-scaled coordinates. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
}
