/*
 * Draws a music mini player, a song-change slide panel and a volume indicator on the HUD each
 * frame. init registers render once; triggerSlideIn and showVolumeIndicator only set static
 * timers, and render advances those timers before drawing. Each frame shows one panel: the volume
 * indicator first, then the slide panel, then the configurable mini player. The mini player polls
 * the left mouse button. A fresh press on its top strip starts a drag, and a fresh press on its
 * bottom-right corner starts a resize. Position and size are written back to the config. All state
 * is static and shared between these methods.
 */
package com.pelnotra.hud;

import com.mojang.blaze3d.platform.Window;
import com.pelnotra.AlbumArtManager;
import com.pelnotra.MusicPlayerManager;
import com.pelnotra.SongInfo;
import com.pelnotra.VanillaMusicPlayer;
import com.pelnotra.VanillaTrack;
import com.pelnotra.config.MusicPlayerConfig;
import com.pelnotra.theme.ColorTheme;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * HUD版迷你播放器
 * com.pelnotra.hud MiniPlayerHud
 * 使用GuiGraphics直接在上层渲染，自动继承原版缩放规则
 * 支持两种模式：
 *   紧凑 (180×60): 封面 + 歌名 + 进度条
 *   大窗口 (宽度×高度): 上方正方形封面 + 进度条 + 底部控制区
 *
 * 滑动显示 (切歌时右上角侧滑显示):
 *   仅在未打开 GUI 时显示
 *   滑入0.25秒 + 停留至触发后4秒 + 滑出0.25秒
 *   滑入过程中再次触发只会延长停留时间
 *
 * 音量指示：右上角侧滑显示，停留1.5秒
 */
public class MiniPlayerHud {

	/**
	 * Guards init so the HUD callback is added only once however often init is called.
	 */
	private static boolean registered = false;

	private static boolean dragging = false;
	/**
	 * Cursor offset from the panel's top-left at the moment of the press, so the panel keeps its
	 * grip point instead of jumping to the cursor.
	 */
	private static int dragOffX, dragOffY;
	private static boolean resizing = false;
	/**
	 * Button state from the previous frame; drag and resize start only on a fresh press, so
	 * sweeping a held button onto the panel grabs nothing.
	 */
	private static boolean mouseWasDown = false;

	// ==================== 滑动显示动画状态 ====================
	private static boolean slideActive = false;
	/**
	 * Pixels the slide panel sits right of its resting spot: 0 is fully shown, 188 (180 + 8) is
	 * fully past the right edge.
	 */
	private static float slideOffset = 0;
	private static long slideStartMs = 0;
	/**
	 * True only during the 250 ms slide-in; false while staying and while sliding out.
	 */
	private static boolean slidingIn = false;
	/**
	 * Slide-out starts at this monotonic time and lasts SLIDE_DURATION_MS after it.
	 */
	private static long slideStayUntilMs = 0;

	// ==================== 音量指示动画状态 ====================
	private static boolean volIndicatorActive = false;
	/**
	 * Treated as a fraction: 1.0 fills the bar and reads 100%.
	 */
	private static float volIndicatorValue = 0;
	private static long volIndicatorStartMs = 0;
	private static boolean volIndicatorSlidingIn = false;
	/**
	 * Same meaning as slideOffset but for the indicator, so fully hidden is 128 (120 + 8).
	 */
	private static float volIndicatorOffset = 0;
	private static long volIndicatorStayUntilMs = 0;

	/**
	 * Also the width of the compact mini player, and SLIDE_PANEL_H its height.
	 */
	private static final int SLIDE_PANEL_W = 180;
	private static final int SLIDE_PANEL_H = 60;
	private static final int SLIDE_MARGIN = 8;
	/**
	 * Shared by the slide-in and slide-out of both sliding panels.
	 */
	private static final long SLIDE_DURATION_MS = 250;
	private static final long SLIDE_STAY_MS = 4000;
	private static final int VOL_INDICATOR_W = 120;
	private static final int VOL_INDICATOR_H = 40;

	public static void init() {
		if (!registered) {
			registered = true;
			// The callback only forwards to render; addLast appends it after the HUD elements
			// already registered.
			HudElementRegistry.addLast(
				Identifier.fromNamespaceAndPath("musicplayer", "mini_player"),
				(graphics, delta) -> render(graphics, delta)
			);
		}
	}

	private static long monotonicMs() {
		// nanoTime is monotonic, so the timers do not jump when the wall clock changes.
		return System.nanoTime() / 1000000L;
	}

	// ==================== 滑动控制 ====================

	/**
	 * 触发滑动显示（切歌/开始播放时调用）
	 * 如果正在滑入，只重置停留计时
	 */
	public static void triggerSlideIn() {
		// Example: a call at 1000 slides in until 1250, stays until 5000 and slides out from 5000
		// to 5250.
		long now = monotonicMs();

		// Only mid-slide-in does a repeat call just extend the stay; during the stay or slide-out
		// the panel restarts from fully hidden.
		if (slideActive && slidingIn) {
			slideStayUntilMs = now + SLIDE_STAY_MS;
			return;
		}

		slideActive = true;
		slidingIn = true;
		slideOffset = SLIDE_PANEL_W + SLIDE_MARGIN;
		slideStartMs = now;
		slideStayUntilMs = now + SLIDE_STAY_MS;
	}

	/**
	 * 显示音量指示
	 */
	public static void showVolumeIndicator(float volume) {
		// The value is stored before the branch, so the new level shows at once even when only the
		// deadline moves.
		long now = monotonicMs();
		volIndicatorValue = volume;
		// While sliding in or staying, a new step only pushes back the stay deadline.
		if (volIndicatorActive && (volIndicatorSlidingIn || now < volIndicatorStayUntilMs)) {
			volIndicatorStayUntilMs = now + 1500L;
			return;
		}
		// Reached when inactive or already sliding out; the indicator restarts from fully hidden.
		volIndicatorSlidingIn = true;
		volIndicatorOffset = VOL_INDICATOR_W + SLIDE_MARGIN;
		volIndicatorStartMs = now;
		volIndicatorStayUntilMs = now + 1500L;
		volIndicatorActive = true;
	}

	// ==================== 主渲染 ====================

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		MusicPlayerConfig cfg = MusicPlayerConfig.getInstance();

		// Animations advance before drawing, and keep advancing while their panels are not drawn,
		// so a slide panel can time out unseen.
		if (slideActive) {
			updateSlideAnimation();
		}
		if (volIndicatorActive) {
			updateVolumeIndicatorAnimation();
		}

		// While active, the volume indicator is the only thing drawn and is shown even over an
		// open screen.
		if (volIndicatorActive) {
			int screenW = mc.getWindow().getGuiScaledWidth();
			// Example: with a scaled width of 427 the resting x is 299, and an offset of 128 moves
			// it to 427, just off screen.
			int vx = screenW - SLIDE_MARGIN - VOL_INDICATOR_W + (int) volIndicatorOffset;
			int vy = SLIDE_MARGIN;
			ColorTheme th = ColorTheme.get(cfg.getThemeId());
			renderVolumeIndicator(graphics, mc, th, vx, vy);
			return;
		}

		// The slide panel and the mini player are drawn only when no GUI screen is open.
		if (mc.gui.screen() != null) {
			return;
		}

		MusicPlayerManager mgr = MusicPlayerManager.getInstance();
		// The source decides whether playback state comes from the vanilla player or from the
		// engine.
		boolean isMcMusic = (mgr.getCurrentSource() == MusicPlayerManager.SongSource.MINECRAFT);
		boolean playing;
		boolean paused;
		if (isMcMusic) {
			playing = VanillaMusicPlayer.getInstance().isPlaying();
			paused = VanillaMusicPlayer.getInstance().isPaused();
		} else {
			playing = mgr.getEngine().isActive() && !mgr.getEngine().isPaused();
			paused = mgr.getEngine().isPaused();
		}

		// The slide panel replaces the mini player and is drawn even when the mini player is
		// disabled or nothing plays.
		if (slideActive) {
			int screenW = mc.getWindow().getGuiScaledWidth();
			int sx = screenW - SLIDE_MARGIN - SLIDE_PANEL_W + (int) slideOffset;
			int sy = SLIDE_MARGIN;
			renderSlidePanel(graphics, mc, mgr, cfg, isMcMusic, sx, sy, playing, paused);
			return;
		}

		if (!cfg.isMiniPlayerEnabled()) {
			return;
		}
		// A stopped player hides the mini player; paused still shows it.
		if (!playing && !paused) return;

		boolean isCompact = cfg.getMiniPlayerStyle() == MusicPlayerConfig.MiniPlayerStyle.COMPACT;

		long windowPtr = mc.getWindow().handle();
		Window window = mc.getWindow();
		// Mouse positions are in window pixels and are scaled to GUI units. Example: a 1708 px
		// window at 427 GUI width gives a factor of 0.25, so x 800 becomes 200.
		double mx = mc.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth();
		double my = mc.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight();
		// The HUD callback gets only graphics and delta, so the button state is polled from GLFW.
		boolean leftDown = GLFW.glfwGetMouseButton(windowPtr, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;

		int px = cfg.getMiniPlayerX();
		int py = cfg.getMiniPlayerY();
		int pw = isCompact ? SLIDE_PANEL_W : cfg.getMiniPlayerWidth();
		int ph = isCompact ? SLIDE_PANEL_H : cfg.getMiniPlayerHeight();
		int guiW = mc.getWindow().getGuiScaledWidth();
		int guiH = mc.getWindow().getGuiScaledHeight();
		// Hit tests, drag and resize use the panel where it is drawn, clamped as below.
		px = Math.min(px, guiW - pw);
		py = Math.min(py, guiH - ph);

		if (leftDown) {
			if (!mouseWasDown) {
				// The top 20 px strip of the panel is the drag handle.
				if (mx >= px && mx <= px + pw && my >= py && my <= py + 20) {
					dragging = true;
					dragOffX = (int) mx - px;
					dragOffY = (int) my - py;
				}
				if (!isCompact) {
					// The resize handle is the 10×10 corner at the bottom right, in the big style
					// only.
					if (mx >= px + pw - 10 && mx <= px + pw
							&& my >= py + ph - 10 && my <= py + ph) {
						resizing = true;
					}
				}
			}
		} else {
			// Releasing the button ends both drag and resize.
			dragging = false;
			resizing = false;
		}
		// Must run every frame so the next frame can tell a fresh press from a held button.
		mouseWasDown = leftDown;

		if (dragging) {
			// Only the left and top edges are clamped before storing.
			px = Math.max(0, (int) mx - dragOffX);
			py = Math.max(0, (int) my - dragOffY);
			cfg.setMiniPlayerX(px);
			cfg.setMiniPlayerY(py);
		}
		if (!isCompact && resizing) {
			// The new size runs from the top-left to the cursor, with minimums of 100×120.
			// Example: px 50 and mouse x 260 give width 210.
			int nw = Math.max(100, (int) mx - px);
			int nh = Math.max(120, (int) my - py);
			cfg.setMiniPlayerWidth(nw);
			cfg.setMiniPlayerHeight(nh);
			pw = nw;
			ph = nh;
		}

		ColorTheme th = ColorTheme.get(cfg.getThemeId());

		// Right/bottom clamping is not stored, so the panel returns to the stored position when
		// the window grows.
		px = Math.min(px, guiW - pw);
		py = Math.min(py, guiH - ph);

		// The four border strips lie one pixel outside the filled rectangle on each side.
		graphics.fill(px, py, px + pw, py + ph, 0xFF1A1A1A);
		graphics.fill(px - 1, py - 1, px + pw + 1, py, th.panelBorder());
		graphics.fill(px - 1, py - 1, px, py + ph + 1, th.panelBorder());
		graphics.fill(px + pw, py, px + pw + 1, py + ph + 1, th.panelBorder());
		graphics.fill(px, py + ph, px + pw + 1, py + ph + 1, th.panelBorder());

		if (isCompact) {
			renderSmall(graphics, mc, mgr, cfg, th, isMcMusic, px, py, pw);
		} else {
			renderBig(graphics, mc, mgr, cfg, th, isMcMusic, px, py, pw, ph);
		}
	}

	/**
	 * 更新滑动动画位置
	 */
	private static void updateSlideAnimation() {
		// Three phases: slide in from startMs, stay, then slide out from the stay deadline.
		// Example: 125 ms into slide-in gives ratio 0.5, easeOutCubic 0.875 and offset 188 × 0.125
		// = 23.5, drawn at 23.
		long now = monotonicMs();

		if (slidingIn) {
			long elapsed = now - slideStartMs;
			float ratio = Math.min(1.0f, elapsed / (float) SLIDE_DURATION_MS);
			slideOffset = (SLIDE_PANEL_W + SLIDE_MARGIN) * (1.0f - easeOutCubic(ratio));
			// The end of slide-in snaps to exactly 0 and moves on to the stay phase.
			if (ratio >= 1.0f) {
				slideOffset = 0;
				slidingIn = false;
			}
		} else if (now >= slideStayUntilMs) {
			long elapsed = now - slideStayUntilMs;
			float ratio = Math.min(1.0f, elapsed / (float) SLIDE_DURATION_MS);
			slideOffset = (SLIDE_PANEL_W + SLIDE_MARGIN) * easeInCubic(ratio);
			// After slide-out the panel turns off and is left fully hidden for the next trigger.
			if (ratio >= 1.0f) {
				slideActive = false;
				slideOffset = SLIDE_PANEL_W + SLIDE_MARGIN;
			}
		}
	}

	/**
	 * easeOutCubic
	 */
	private static float easeOutCubic(float t) {
		// For t from 0 to 1 it goes from 0 to 1, fast at first and slow near the end; at t = 0.5
		// it gives 0.875.
		return 1f - (float) Math.pow(1f - t, 3);
	}

	/**
	 * easeInCubic
	 */
	private static float easeInCubic(float t) {
		// Slow at first and fast near the end; at t = 0.5 it gives 0.125.
		return t * t * t;
	}

	/**
	 * 更新音量指示动画位置
	 */
	private static void updateVolumeIndicatorAnimation() {
		// Same three phases as the slide panel, with a distance of 128 and the stay deadline set
		// by showVolumeIndicator.
		long now = monotonicMs();

		if (volIndicatorSlidingIn) {
			long elapsed = now - volIndicatorStartMs;
			float ratio = Math.min(1.0f, elapsed / (float) SLIDE_DURATION_MS);
			volIndicatorOffset = (VOL_INDICATOR_W + SLIDE_MARGIN) * (1.0f - easeOutCubic(ratio));
			if (ratio >= 1.0f) {
				volIndicatorOffset = 0;
				volIndicatorSlidingIn = false;
			}
		} else if (now >= volIndicatorStayUntilMs) {
			long elapsed = now - volIndicatorStayUntilMs;
			float ratio = Math.min(1.0f, elapsed / (float) SLIDE_DURATION_MS);
			volIndicatorOffset = (VOL_INDICATOR_W + SLIDE_MARGIN) * easeInCubic(ratio);
			if (ratio >= 1.0f) {
				volIndicatorActive = false;
				volIndicatorOffset = VOL_INDICATOR_W + SLIDE_MARGIN;
			}
		}
	}

	/**
	 * The bar is 100 px wide (120 - 20). Example: volume 0.37 fills 37 px and prints "37%".
	 */
	private static void renderVolumeIndicator(GuiGraphicsExtractor graphics, Minecraft mc,
											  ColorTheme th, int px, int py) {
		int pw = VOL_INDICATOR_W;
		int ph = VOL_INDICATOR_H;

		graphics.fill(px, py, px + pw, py + ph, 0xFF1A1A1A);
		graphics.fill(px - 1, py - 1, px + pw + 1, py, th.panelBorder());
		graphics.fill(px - 1, py - 1, px, py + ph + 1, th.panelBorder());
		graphics.fill(px + pw, py, px + pw + 1, py + ph + 1, th.panelBorder());
		graphics.fill(px, py + ph, px + pw + 1, py + ph + 1, th.panelBorder());

		graphics.centeredText(mc.font, "Volume", px + pw / 2, py + 4, th.dimText());

		int barX = px + 10;
		int barY = py + 20;
		int barW = pw - 20;
		int barH = 8;
		int fillW = Math.round(volIndicatorValue * barW);
		graphics.fill(barX, barY, barX + barW, barY + barH, 0xFF444444);
		graphics.fill(barX, barY, barX + fillW, barY + barH, th.accent());

		String pct = Math.round(volIndicatorValue * 100.0f) + "%";
		graphics.centeredText(mc.font, pct, px + pw / 2, barY + barH + 3, th.text());
	}

	/**
	 * 获取封面 key（滑动面板专用）
	 */
	private static String getSlideCoverKey(boolean isMc, MusicPlayerManager mgr) {
		// Vanilla tracks use their own key; user songs use "user_" plus the title, so two songs
		// with the same title share a key. The key is null when no track is current.
		if (isMc) {
			VanillaTrack vt = VanillaMusicPlayer.getInstance().getCurrentTrack();
			return vt != null ? vt.coverKey() : null;
		}
		SongInfo song = mgr.getCurrentSong();
		return song != null ? "user_" + song.getTitle() : null;
	}

	private static void renderSlidePanel(GuiGraphicsExtractor graphics, Minecraft mc,
									   MusicPlayerManager mgr, MusicPlayerConfig cfg,
									   boolean isMc, int px, int py,
									   boolean playing, boolean paused) {
		ColorTheme th = ColorTheme.get(cfg.getThemeId());
		int pw = SLIDE_PANEL_W;
		int ph = SLIDE_PANEL_H;

		graphics.fill(px, py, px + pw, py + ph, 0xFF1A1A1A);
		graphics.fill(px - 1, py - 1, px + pw + 1, py, th.panelBorder());
		graphics.fill(px - 1, py - 1, px, py + ph + 1, th.panelBorder());
		graphics.fill(px + pw, py, px + pw + 1, py + ph + 1, th.panelBorder());
		graphics.fill(px, py + ph, px + pw + 1, py + ph + 1, th.panelBorder());

		int coverSize = 40;
		int coverPadding = 4;
		int coverX = px + coverPadding;
		int coverY = py + (ph - coverSize) / 2;

		String coverKey = getSlideCoverKey(isMc, mgr);
		// Cover lookup order: built-in art for the key, then loaded album art if there is any,
		// then the default art.
		Identifier coverId = (coverKey != null) ? AlbumArtManager.getBuiltInArt(coverKey) : null;
		if (coverId == null && AlbumArtManager.getInstance().hasArt()) {
			coverId = AlbumArtManager.ALBUM_ART_ID;
		}
		if (coverId == null) {
			coverId = AlbumArtManager.DEFAULT_ALBUM_ART;
		}

		if (coverId != null) {
			graphics.blit(coverId, coverX, coverY, coverX + coverSize, coverY + coverSize,
					0f, 1.0f, 0f, 1.0f);
		} else {
			graphics.fill(coverX, coverY, coverX + coverSize, coverY + coverSize, th.panelBg());
			graphics.centeredText(mc.font, "♫", coverX + coverSize / 2, coverY + coverSize / 2 - 4, th.dimText());
		}

		// The text column starts 50 px into the panel (4 + 40 + 6), leaving 124 px (180 - 50 - 6)
		// of text width.
		int infoX = coverX + coverSize + 6;
		int infoRelX = infoX - px;
		int infoAreaW = pw - infoRelX - 6;

		// "Unknown" and an empty artist cover the case where no track is current.
		String name = "Unknown";
		String artist = "";
		if (isMc) {
			VanillaTrack vtSlide = VanillaMusicPlayer.getInstance().getCurrentTrack();
			if (vtSlide != null) {
				name = vtSlide.title();
				artist = vtSlide.artist();
			}
		} else {
			SongInfo song = mgr.getCurrentSong();
			if (song != null) {
				name = song.getTitle();
				artist = song.getArtist();
			}
		}

		if (mc.font.width(name) > infoAreaW) {
			// The text is cut to 4 px less than the area before "..." is added.
			name = mc.font.plainSubstrByWidth(name, infoAreaW - 4) + "...";
		}
		graphics.text(mc.font, name, infoX, coverY, th.text(), true);

		// A null or empty artist skips the second line.
		if (artist != null && !artist.isEmpty()) {
			if (mc.font.width(artist) > infoAreaW) {
				artist = mc.font.plainSubstrByWidth(artist, infoAreaW - 4) + "...";
			}
			graphics.text(mc.font, artist, infoX, coverY + 10, th.dimText(), true);
		}

		int barY = py + 32;
		int barX = infoX;
		// The bar runs 126 px (180 - 50 - 4) from the text column's left edge.
		int barW = pw - infoRelX - 4;
		int barH = 2;
		graphics.fill(barX, barY, barX + barW, barY + barH, 0xFF444444);
		float progress = mgr.getProgress();
		int fillW = Math.round(progress * barW);
		// A fill that rounds to 0 px is not drawn.
		if (fillW > 0) {
			graphics.fill(barX, barY, barX + fillW, barY + barH, th.accent());
		}

		long posMs = isMc ? VanillaMusicPlayer.getInstance().getElapsedMs()
				: mgr.getEngine().getPositionMs();
		// Vanilla durations are in seconds and are scaled to ms; with no current track the
		// duration is 0.
		long durMs = isMc
				? (VanillaMusicPlayer.getInstance().getCurrentTrack() != null
					? VanillaMusicPlayer.getInstance().getCurrentTrack().durationSeconds() * 1000L : 0L)
				: mgr.getEngine().getDurationMs();

		String posStr = MusicPlayerManager.formatTime(posMs);
		String durStr = MusicPlayerManager.formatTime(durMs);
		graphics.text(mc.font, posStr, barX, barY + barH + 3, th.dimText(), true);
		// The duration is right-aligned so it ends at the bar's right end.
		graphics.text(mc.font, durStr, barX + barW - mc.font.width(durStr), barY + barH + 3, th.dimText(), true);
	}

	// ==================== 紧凑窗口渲染 (高度固定60) ====================

	private static void renderSmall(GuiGraphicsExtractor graphics, Minecraft mc,
									  MusicPlayerManager mgr, MusicPlayerConfig cfg,
									  ColorTheme th, boolean isMc,
									  int px, int py, int pw) {
		// render always passes SLIDE_PANEL_W as pw, so this matches the slide panel's layout at a
		// fixed 60 px height.
		int panelW = pw;
		int panelH = SLIDE_PANEL_H;

		int coverSize = 40;
		int coverPadding = 4;
		int coverX = px + coverPadding;
		int coverY = py + (panelH - coverSize) / 2;

		String coverKey = null;
		if (isMc) {
			VanillaTrack vt = VanillaMusicPlayer.getInstance().getCurrentTrack();
			if (vt != null) coverKey = vt.coverKey();
		} else {
			SongInfo song = mgr.getCurrentSong();
			if (song != null) coverKey = "user_" + song.getTitle();
		}

		Identifier coverId = (coverKey != null) ? AlbumArtManager.getBuiltInArt(coverKey) : null;
		if (coverId == null && AlbumArtManager.getInstance().hasArt()) {
			coverId = AlbumArtManager.ALBUM_ART_ID;
		}
		if (coverId == null) {
			coverId = AlbumArtManager.DEFAULT_ALBUM_ART;
		}

		if (coverId != null) {
			graphics.blit(coverId, coverX, coverY, coverX + coverSize, coverY + coverSize,
					0f, 1.0f, 0f, 1.0f);
		} else {
			graphics.fill(coverX, coverY, coverX + coverSize, coverY + coverSize, th.panelBg());
			graphics.centeredText(mc.font, "♫", coverX + coverSize / 2, coverY + coverSize / 2 - 4, th.dimText());
		}

		int infoX = coverX + coverSize + 6;
		int infoRelX = infoX - px;
		int infoAreaW = panelW - infoRelX - 6;

		String name = "Unknown";
		String artist = "";
		if (isMc) {
			VanillaTrack vt = VanillaMusicPlayer.getInstance().getCurrentTrack();
			if (vt != null) {
				name = vt.title();
				artist = vt.artist();
			}
		} else {
			SongInfo song = mgr.getCurrentSong();
			if (song != null) {
				name = song.getTitle();
				artist = song.getArtist();
			}
		}

		if (mc.font.width(name) > infoAreaW) {
			name = mc.font.plainSubstrByWidth(name, infoAreaW - 4) + "...";
		}
		graphics.text(mc.font, name, infoX, coverY, th.text(), true);

		if (artist != null && !artist.isEmpty()) {
			if (mc.font.width(artist) > infoAreaW) {
				artist = mc.font.plainSubstrByWidth(artist, infoAreaW - 4) + "...";
			}
			graphics.text(mc.font, artist, infoX, coverY + 10, th.dimText(), true);
		}

		int barY = py + 32;
		int barX = infoX;
		int barW = panelW - infoRelX - 4;
		int barH = 2;
		graphics.fill(barX, barY, barX + barW, barY + barH, 0xFF444444);
		float progress = mgr.getProgress();
		int fillW = Math.round(progress * barW);
		if (fillW > 0) {
			graphics.fill(barX, barY, barX + fillW, barY + barH, th.accent());
		}

		long posMs = isMc ? VanillaMusicPlayer.getInstance().getElapsedMs()
				: mgr.getEngine().getPositionMs();
		long durMs = isMc
				? (VanillaMusicPlayer.getInstance().getCurrentTrack() != null
					? VanillaMusicPlayer.getInstance().getCurrentTrack().durationSeconds() * 1000L : 0L)
				: mgr.getEngine().getDurationMs();

		String posStr = MusicPlayerManager.formatTime(posMs);
		String durStr = MusicPlayerManager.formatTime(durMs);
		graphics.text(mc.font, posStr, barX, barY + barH + 3, th.dimText(), true);
		graphics.text(mc.font, durStr, barX + barW - mc.font.width(durStr), barY + barH + 3, th.dimText(), true);
	}

	// ==================== 大窗口渲染 (上方正方形封面 + 底部控制区) ====================

	private static void renderBig(GuiGraphicsExtractor graphics, Minecraft mc,
									MusicPlayerManager mgr, MusicPlayerConfig cfg,
									ColorTheme th, boolean isMc,
									int px, int py, int pw, int ph) {
		// The cover is a square as wide as the panel, so the controls need a height above the
		// width. Example: pw 150 and ph 220 give ctrlH 54 (220 - 150 - 4 - 12), three 20 px
		// buttons 64 px wide in all, starting 43 px in.
		int coverSize = pw;

		String coverKey = null;
		if (isMc) {
			VanillaTrack vt = VanillaMusicPlayer.getInstance().getCurrentTrack();
			if (vt != null) coverKey = vt.coverKey();
		} else {
			SongInfo song = mgr.getCurrentSong();
			if (song != null) coverKey = "user_" + song.getTitle();
		}

		Identifier coverId = (coverKey != null) ? AlbumArtManager.getBuiltInArt(coverKey) : null;
		if (coverId == null && AlbumArtManager.getInstance().hasArt()) {
			coverId = AlbumArtManager.ALBUM_ART_ID;
		}
		if (coverId == null) {
			coverId = AlbumArtManager.DEFAULT_ALBUM_ART;
		}

		if (coverId != null) {
			graphics.blit(coverId, px, py, px + coverSize, py + coverSize,
					0f, 1.0f, 0f, 1.0f);
		} else {
			graphics.fill(px, py, px + coverSize, py + coverSize, th.panelBg());
			graphics.centeredText(mc.font, "♫", px + coverSize / 2, py + coverSize / 2 - 4, th.dimText());
		}

		int barY = py + coverSize;
		int barH = 4;
		graphics.fill(px, barY, px + pw, barY + barH, 0xFF444444);
		float progress = mgr.getProgress();
		// Here the progress bar spans the whole panel width under the cover.
		int fillW = Math.round(progress * pw);
		if (fillW > 0) {
			graphics.fill(px, barY, px + fillW, barY + barH, th.accent());
		}

		long posMs = isMc ? VanillaMusicPlayer.getInstance().getElapsedMs()
				: mgr.getEngine().getPositionMs();
		long durMs = isMc
				? (VanillaMusicPlayer.getInstance().getCurrentTrack() != null
					? VanillaMusicPlayer.getInstance().getCurrentTrack().durationSeconds() * 1000L : 0L)
				: mgr.getEngine().getDurationMs();

		String posStr = MusicPlayerManager.formatTime(posMs);
		String durStr = MusicPlayerManager.formatTime(durMs);
		graphics.text(mc.font, posStr, px + 2, barY + barH + 1, th.dimText(), true);
		graphics.text(mc.font, durStr, px + pw - mc.font.width(durStr) - 2, barY + barH + 1, th.dimText(), true);

		int ctrlY = barY + barH + 12;
		int ctrlH = ph - coverSize - barH - 12;
		// ctrlH is raised to at least 20, so ctrlSize below is always 20.
		if (ctrlH < 20) ctrlH = 20;
		int ctrlSize = Math.min(20, ctrlH);
		// Three buttons with two 2 px gaps between them.
		int totalCtrlW = ctrlSize * 3 + 4;
		int ctrlStartX = px + (pw - totalCtrlW) / 2;
		int ctrlCenterY = ctrlY + (ctrlH - ctrlSize) / 2;

		graphics.fill(ctrlStartX, ctrlCenterY, ctrlStartX + ctrlSize, ctrlCenterY + ctrlSize, th.panelBorder());
		graphics.centeredText(mc.font, "⏮", ctrlStartX + ctrlSize / 2, ctrlCenterY + 4, th.text());

		boolean paused = isMc ? VanillaMusicPlayer.getInstance().isPaused()
				: mgr.getEngine().isPaused();
		// The glyph shows the action: ▶ while paused, ⏸ while playing.
		String ppText = paused ? "▶" : "⏸";
		int ppX = ctrlStartX + ctrlSize + 2;
		graphics.fill(ppX, ctrlCenterY, ppX + ctrlSize, ctrlCenterY + ctrlSize, th.accent());
		graphics.centeredText(mc.font, ppText, ppX + ctrlSize / 2, ctrlCenterY + 4, 0xFFFFFFFF);

		int nextX = ppX + ctrlSize + 2;
		graphics.fill(nextX, ctrlCenterY, nextX + ctrlSize, ctrlCenterY + ctrlSize, th.panelBorder());
		graphics.centeredText(mc.font, "⏭", nextX + ctrlSize / 2, ctrlCenterY + 4, th.text());
	}
}
