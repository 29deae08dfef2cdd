package com.pelnotra.widget;

import com.pelnotra.MusicPlayerManager;
import com.pelnotra.VanillaMusicPlayer;
import com.pelnotra.theme.ColorTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Progress of the current source's track. A click seeks at once; a drag shows the new position
 * and seeks when the button is released, so the engine is not asked to seek on every move.
 * User songs seek through AudioEngine, Minecraft tracks through VanillaMusicPlayer.
 */
public class ProgressBarWidget extends AbstractWidget {

    private final MusicPlayerManager manager;
    /**
     * The fraction being dragged to, or -1 while no drag is in progress.
     */
    private float dragFraction = -1f;
    private float pressFraction;

    public ProgressBarWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.literal(""));
        this.manager = MusicPlayerManager.getInstance();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ColorTheme th = ColorTheme.get(manager.getConfig().getThemeId());
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        float progress = dragFraction >= 0 ? dragFraction : manager.getProgress();
        int fillW = Math.round(progress * w);
        g.fill(x, y, x + w, y + h, th.titleBarBorder());
        if (fillW > 0) g.fill(x, y, x + fillW, y + h, th.accent());
        // A 2px knob at the fill's end while hovered or dragged.
        if (isHovered() || dragFraction >= 0) g.fill(x + fillW - 1, y - 1, x + fillW + 1, y + h + 1, th.text());
    }

    private float fractionAt(double mouseX) {
        return (float) Math.max(0.0, Math.min(1.0, (mouseX - getX()) / getWidth()));
    }

    /**
     * An unknown (0 or less) duration seeks nowhere.
     */
    private void seekTo(float fraction) {
        if (manager.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT) {
            VanillaMusicPlayer vmp = VanillaMusicPlayer.getInstance();
            long dur = vmp.getDurationMs();
            if (dur > 0) vmp.seek((long) (fraction * dur));
        } else {
            long dur = manager.getEngine().getDurationMs();
            if (dur > 0) manager.getEngine().seek((long) (fraction * dur));
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        pressFraction = dragFraction = fractionAt(event.x());
        seekTo(pressFraction);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragFraction < 0) return false;
        dragFraction = fractionAt(event.x());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragFraction < 0) return false;
        // A plain click already sought on press, so only a moved pointer seeks again.
        float f = fractionAt(event.x());
        if (f != pressFraction) seekTo(f);
        dragFraction = -1f;
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
