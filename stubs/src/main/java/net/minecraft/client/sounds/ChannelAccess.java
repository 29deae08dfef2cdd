// Stand-in for Minecraft's ChannelAccess: hands out channels. There is no sound thread here, so execute runs at once.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

public class ChannelAccess {

    public ChannelHandle createHandle() {
        return new ChannelHandle(Channel.create());
    }

    public static class ChannelHandle {
        Channel channel; // read by SoundEngine; null once released
        private boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void execute(Consumer<Channel> action) {
            if (channel != null) {
                action.accept(channel);
            }
        }

        /** Stops the channel and frees its source; the handle is stopped from then on. */
        public void release() {
            stopped = true;
            if (channel != null) {
                channel.destroy();
                channel = null;
            }
        }
    }
}
