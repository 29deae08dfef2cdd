// Stand-in for Minecraft's SoundEvents: only the events the mod names.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final SoundEvent UI_TOAST_IN =
            SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", "ui.toast.in"));
}
