// Stand-in for the frame timer handed to HUD layers (the mod reads nothing from it).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
    };
}
