// Stand-in for Minecraft's net.minecraft.client.MouseHandler.
package net.minecraft.client;

/** The pointer position in window pixels (GUI coordinates times the GUI scale). */
public class MouseHandler {
    private double xpos;
    private double ypos;

    /** Host side: sets the pointer position in window pixels. */
    public void setPos(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
}
