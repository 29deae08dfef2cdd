// Stand-in for the client player: present while joined; hurtTime is 10 after damage and counts down each tick.
package net.minecraft.client.player;

public class LocalPlayer {
    public int hurtTime;
}
