// Stand-in for Minecraft's Musics: the situational background music the stand-in MusicManager picks from.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class Musics {
    public static final Music MENU = create("music.menu", 20, 600, true);
    public static final Music GAME = create("music.game", 12000, 24000, false);

    private static Music create(String event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
        SoundEvent sound = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", event));
        return new Music(Holder.direct(sound), minDelay, maxDelay, replaceCurrentMusic);
    }
}
