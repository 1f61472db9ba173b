/*
 * Draws and drives a full-screen module browser laid out in a fixed 960 by 540 design space: a top
 * bar with search and status, a header with filter segments, a scrolling grid of module tiles, a
 * settings drawer that slides in from the right, and a bottom dock. Each draw pass first
 * recomputes the scale and grid geometry. It then draws the layers in order, and while drawing it
 * records clickable rectangles with their actions in a list that the mouse-down handler scans from
 * last to first. Anim and Spring objects hold values between passes, so most visual changes are
 * eased toward targets over several frames instead of jumping. Key and character input is routed
 * to the option gallery, the profiles panel, key binding or search editing, depending on which
 * mode is active. Closing plays a fade-out first, and the screen is replaced once that fade has
 * nearly finished.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.compat.CompatScreen;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.Setting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Keys;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.core.util.Spring;
import com.lannevex.wifiVisuals.client.gui.preview.LivePreview;
import com.lannevex.wifiVisuals.client.gui.preview.Previews;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Command deck. A glass grid of modules with a settings drawer that slides
 * out of the right edge, a top bar that carries search and status, a dock
 * for the categories and panels, and a live preview mode.
 *
 * The layout is worked out in a fixed, scaled space so the proportions hold
 * at every window size.
 */
@Environment(EnvType.CLIENT)
public class DeckScreen extends CompatScreen {

	/**
	 * Reference layout size. The scale s is picked so this box fits the screen, and every other
	 * constant here is measured in the same unscaled units.
	 */
	private static final float BASE_W = 960f, BASE_H = 540f;
	private static final float MARGIN = 46f;
	/**
	 * Top bar band: it starts 15 units down and is 24 tall, so its vertical centre, used for text,
	 * is at 27.
	 */
	private static final float BAR_Y = 15f, BAR_H = 24f;
	private static final float HEAD_Y = 66f, GRID_TOP = 98f;
	/**
	 * Tile width, height, gap and corner radius. These set how many columns fit: with 730 units
	 * available, floor((730 + 10) / (138 + 10)) gives 5 columns.
	 */
	private static final float TW = 138f, TH = 98f, GAP = 10f, TILE_R = 11f;

	/**
	 * DOCK_ITEM is the unmagnified icon cell size. Items can grow to 1.36 times this under the
	 * pointer, while DOCK_H stays fixed.
	 */
	private static final float DOCK_H = 40f, DOCK_ITEM = 26f, DOCK_GAP = 7f, DOCK_PAD = 9f, DOCK_BOTTOM = 14f;

	/**
	 * Drawer width, its top edge, and the inner padding used for its content.
	 */
	private static final float DRAWER_W = 250f, DRAWER_TOP = 52f, PAD = 14f;

	/**
	 * 24-hour clock text for the status pill, built again from the current time on every draw.
	 */
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

	// ---- Session state ----

	private static Category lastCategory = Category.AMBIENCE;
	/**
	 * Profiles panel. While configsOpen is set, it replaces the header and grid and receives
	 * clicks, scrolls, keys, characters and dropped files first.
	 */
	private final ConfigProfilesPanel configs = new ConfigProfilesPanel();
	private boolean configsOpen;

	private static ModuleFilter lastFilter = ModuleFilter.ALL;

	/**
	 * Seeded from the static lastCategory and lastFilter. setCategory and setFilter write those
	 * back, so the choice carries over to the next screen built in the same process.
	 */
	private Category category = lastCategory;
	private ModuleFilter filter = lastFilter;

	/**
	 * Empty means not searching; searching() tests exactly that. Change it only through setSearch
	 * so the selection, the scroll and the title fade reset together.
	 */
	private String search = "";
	private final SearchEdit searchEdit = new SearchEdit();
	private boolean searchFocused;
	/**
	 * Module waiting for a key. While this is non-null, the next key press ends it in onKey, and
	 * any click cancels it in onMouseDown.
	 */
	private Module binding;

	// ---- Open / close ----

	private final Anim open = new Anim(0f, 9f);
	/**
	 * Set by the first close request. After that, input is swallowed and the open animation runs
	 * back toward 0.
	 */
	private boolean closing;

	/** Nanotime of construction -- char events drained from the open key are dropped. */
	private final long openedNanos = System.nanoTime();
	/**
	 * 150 ms expressed in nanoseconds, compared against System.nanoTime() in onChar.
	 */
	private static final long OPEN_CHAR_GRACE_NANOS = 150_000_000L;

	// ---- Frame geometry ----

	private float s = 1f, lw = BASE_W, lh = BASE_H, mx, my;
	/**
	 * Rebuilt on every draw pass. It is cleared at the start and filled in draw order, and
	 * onMouseDown walks it backwards so the area drawn last, which is on top, wins.
	 */
	private final List<Hit> hits = new ArrayList<>();
	/**
	 * Press position in layout units. clickRows is reached through a Hit that passes only the
	 * button, so it reads the coordinates from here.
	 */
	private float clickX, clickY;
	/**
	 * Cleared at the start of each pass. The last hovered element that sets it wins, and
	 * drawTooltip shows it with a delay.
	 */
	private String hoverTip;

	// ---- Grid ----

	private final Map<Module, Tile> tiles = new HashMap<>();
	/**
	 * Column count from layout(), always between 1 and 6.
	 */
	private int cols = 5;
	/**
	 * These starting values are overwritten by layout() before the first tile is drawn.
	 */
	private float gridX = MARGIN, gridW = 730f, gridBottom = 400f;
	/**
	 * scrollTarget is the grid's wanted offset and is always clamped to [0, scrollMax].
	 * scrollShown is the eased offset from the last pass; a change in it shows that the grid is
	 * moving.
	 */
	private final Anim scroll = new Anim(0f, 16f);
	private float scrollTarget, scrollMax, scrollShown;
	/**
	 * Snapped to 1 whenever the grid scroll moves and eased back to 0, so the scroll bar shows
	 * briefly and then fades.
	 */
	private final Anim scrollBar = new Anim(0f, 9f);

	// ---- Column rebalancing (header + segmented filter) ----

	private final Spring headX = new Spring(MARGIN, 230f, 27f);
	/**
	 * Header position and width follow gridX and gridW through springs, so the title and filters
	 * glide when the drawer changes the column count.
	 */
	private final Spring headW = new Spring(730f, 230f, 27f);
	/**
	 * Cleared until the first header draw, which snaps the springs to the real geometry so they do
	 * not animate from these starting values.
	 */
	private boolean headSnapped;
	private final Anim titleFade = new Anim(0f, 9f);

	/**
	 * Offset and width of the sliding filter pill, measured from the left edge of the segment
	 * strip.
	 */
	private final Spring filterX = new Spring(0f, 340f, 30f);
	private final Spring filterW = new Spring(0f, 340f, 30f);
	private boolean filterSnapped;

	/**
	 * emptyFade drives the empty-state message. searchFocus and searchW animate the search field's
	 * focus and width. statusW holds the status pill width, and bindHint shows the "press a key"
	 * banner.
	 */
	private final Anim emptyFade = new Anim(0f, 8f);
	private final Anim searchFocus = new Anim(0f, 14f);
	private final Spring searchW = new Spring(190f, 260f, 26f);
	private final Anim statusW = new Anim(0f, 12f);
	/**
	 * Eases to 1 while a module is waiting for a key binding.
	 */
	private final Anim bindHint = new Anim(0f, 12f);

	// ---- Settings drawer ----

	private Module drawer;
	/**
	 * Module whose drawer is drawn. It keeps the last module after drawer becomes null, so the
	 * panel can slide out with its content, and is cleared once the slide is nearly done.
	 */
	private Module drawerShown;
	/**
	 * Set by drawSettings only while a previewable, non-clickable preview is on screen. clickRows
	 * offers it clicks before the setting rows.
	 */
	private Previewable drawerPreview;
	/**
	 * Drawer slide progress: 0 is hidden off the right edge and 1 is at rest.
	 */
	private final Spring drawerPos = new Spring(0f, 200f, 25f);
	private final Anim drawerFade = new Anim(0f, 10f);
	private final Anim liveFade = new Anim(0f, 8f);
	private final Anim drawerScroll = new Anim(0f, 16f);
	/**
	 * Target scroll of the settings list. It is clamped against drawerScrollMax, which
	 * drawSettings recomputes on every pass.
	 */
	private float drawerScrollTarget, drawerScrollMax;
	/**
	 * Settings of the drawer module split into titled sections. rebuildGroups rebuilds them
	 * whenever a different module is opened.
	 */
	private final List<Group> groups = new ArrayList<>();
	/**
	 * drawerX starts at BASE_W, off the right edge. listTop and listBottom bound the scrolling
	 * settings list, in layout units.
	 */
	private float drawerX = BASE_W, drawerH = 400f, listTop, listBottom;
	/**
	 * Row that accepted a press and reported dragging. Drag and release events go only to it until
	 * release. It also blocks hover effects and the tooltip.
	 */
	private SettingRow dragRow;
	/**
	 * Drawer enable switch. It is snapped to the module state on open and eased afterwards.
	 */
	private final Anim headSwitch = new Anim(0f, 15f);
	private final Anim closeHover = new Anim(14f);
	private final Anim keyHover = new Anim(14f);
	private final Anim editHover = new Anim(14f);
	private final Anim stateHover = new Anim(14f);

	// ---- Dock ----

	private final Map<String, Anim> dockScale = new HashMap<>();
	/**
	 * X of the dock centre. It moves to the middle of the space left of the drawer while the
	 * drawer is open.
	 */
	private final Spring dockCenter = new Spring(BASE_W / 2f, 200f, 25f);
	private boolean dockSnapped;
	private final Spring pillX = new Spring(0f, 250f, 23f);
	/**
	 * Active-item pill under the dock. Its starting size of 26 (11 + 15) equals DOCK_ITEM, so a
	 * first snap to an unmagnified item changes nothing.
	 */
	private final Spring pillSize = new Spring(TILE_R + 15f, 250f, 23f);
	private boolean pillSnapped;
	/** Fades the active pill when no category item is active. */
	private final Anim pillAlpha = new Anim(1f, 12f);
	/**
	 * Dock label position relative to the dock centre, so the label does not lag when the dock
	 * itself slides.
	 */
	private final Spring tipX = new Spring(0f, 300f, 28f);
	private final Anim tipFade = new Anim(0f, 14f);
	private String tipText = "";
	/**
	 * Written by drawDock and read by overDock, the scroll handler and drawDrawer. The drawer is
	 * drawn before the dock, so it sees the values from the previous pass; the first pass sees
	 * these starting values.
	 */
	private float dockLeft, dockRight = BASE_W / 2f, dockTop = BASE_H;

	// ---- Ambient ----

	private final Anim auroraX = new Anim(0f, 2.5f), auroraY = new Anim(0f, 2.5f);
	/**
	 * Pointer glow position, eased toward mx and my.
	 */
	private final Spring glowX = new Spring(BASE_W / 2f, 90f, 17f);
	private final Spring glowY = new Spring(BASE_H / 2f, 90f, 17f);
	/**
	 * Seconds the current tooltip text has been requested without a break. It resets to 0 when no
	 * tip is set.
	 */
	private float hoverTime;

	// ---- Records ----

	@Environment(EnvType.CLIENT)
	private record Hit(float x, float y, float w, float h, IntConsumer action) {
	}

	/**
	 * One dock entry; a null in the item list marks a separator instead. An active entry with
	 * isCategory set gets the sliding pill. Other active entries instead get an accent icon and a
	 * dot.
	 */
	@Environment(EnvType.CLIENT)
	private record DockItem(String id, String label, String icon, Runnable action, boolean active,
		boolean isCategory) {
	}

	/**
	 * Per-module animation state kept in the tiles map across passes, so a tile that leaves and
	 * comes back keeps its springs. tx is absolute, while ty is measured from the top of the grid
	 * content before scrolling. placed means the tile is on screen or still fading out. live means
	 * it is in this pass's visible list. description caches the wrapped text.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Tile {
		final Spring x = new Spring(0f, 230f, 25f), y = new Spring(0f, 230f, 25f);
		final Anim hover = new Anim(13f), on;
		final Anim appear = new Anim(0f, 10f);
		final Spring press = new Spring(0f, 520f, 24f);
		final Anim gear = new Anim(14f);
		float tx, ty, delay;
		boolean placed, live;
		float pulse;
		List<String> description;

		/**
		 * on starts at the current state, so a new tile does not animate its toggle on the first
		 * pass.
		 */
		Tile(boolean enabled) {
			on = new Anim(enabled ? 1f : 0f, 12f);
		}
	}

	/**
	 * A titled section of setting rows. show fades the whole section when none of its rows is
	 * visible.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Group {
		final String title;
		final List<DeckRows.Row> rows = new ArrayList<>();
		final Anim show = new Anim(1f, 13f);

		Group(String title) {
			this.title = title;
		}
	}

	/**
	 * Title text for the screen.
	 */
	public DeckScreen() {
		super(class_2561.method_43470("wifi Visuals"));
	}

	/**
	 * ClickGuiModule supplies the style, scale, animation speed and visual options read throughout
	 * this class.
	 */
	private ClickGuiModule cfg() {
		return Wifi.modules().get(ClickGuiModule.class);
	}

	// ---- Frame ----

	@Override
	public boolean method_25421() {
		return false;
	}

	/**
	 * Blur runs only when the setting is on, field_22787 and field_22787.field_1687 are non-null,
	 * and no live preview is active. The dim gradient is multiplied by the eased open progress and
	 * by (1 - liveFade), so it fades out as the live preview fades in.
	 */
	@Override
	public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
		ClickGuiModule c = cfg();
		if (c.blur.on() && field_22787 != null && field_22787.field_1687 != null && !LivePreview.active())
			blur(ctx, delta);
		if (c.dim.on()) {
			float d = Easing.outCubic(open.get()) * (1f - liveFade.get());
			Ui.gradV(ctx, 0, 0, field_22789, field_22790, 0,
				Colors.withAlpha(0x05070B, 0.50f * d), Colors.withAlpha(0x030408, 0.74f * d));
		}
	}

	/**
	 * Draw pass. It computes the scale, clears the hits, lays out the grid, keeps the live preview
	 * matched to the drawer, then draws aurora, header or profiles, grid, top bar, drawer, dock,
	 * live badge and tooltip in that order. The option gallery is drawn last, in unscaled
	 * coordinates.
	 */
	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		// The real pointer is kept for the gallery. While the gallery is open, the deck gets a
		// far-off pointer so nothing underneath reacts to hover.
		int galleryX = mouseX, galleryY = mouseY;
		if (OptionGallery.active())
			mouseX = mouseY = -10_000;
		backdrop(ctx, mouseX, mouseY, delta);
		Ui.resetState();

		ClickGuiModule c = cfg();
		// Any style other than "deck" hands over to ClickGuiScreen and draws nothing further here.
		if (!c.style.is("deck")) {
			if (field_22787 != null)
				field_22787.method_1507(new ClickGuiScreen());
			return;
		}

		// Opening and closing share one animation; the screen closes once it
		// has faded out.
		open.setSpeed(9f * c.animSpeed.f());
		// Opening and closing share this one value. Its speed follows the animSpeed setting.
		float p = open.to(closing ? 0f : 1f);
		if (closing && p < 0.02f) {
			closeNow();
			return;
		}
		float e = Easing.outCubic(p);
		// Fit the design by both axes: a wide, short window still gets the whole
		// deck.
		s = c.scale.f() * Math.min(field_22789 / BASE_W, field_22790 / BASE_H);
		// s is clamped to at least 0.30, and to at most the value that still leaves a 560 by 340
		// layout space. At 1920 by 1080 with scale 1: min(2, 2) gives 2, under the cap of
		// min(3.43, 3.18), so lw = 960 and lh = 540. At 800 by 600: min(0.83, 1.11) gives 0.83, so
		// lw = 960 and lh = 720.
		s = Math.max(0.30f, Math.min(s, Math.min(field_22789 / 560f, field_22790 / 340f)));
		// lw and lh are the screen in layout units. mx and my convert the pointer into the same
		// space as every hit rectangle.
		lw = field_22789 / s;
		lh = field_22790 / s;
		mx = mouseX / s;
		my = mouseY / s;
		// Hits from the last pass are dropped before any drawing, so only what this pass draws can
		// be clicked.
		hits.clear();
		hoverTip = null;

		Ui.push(ctx);
		Ui.scale(ctx, s, s);
		// While closing, the whole deck shrinks slightly around its centre, from scale 1 down to
		// 0.985 as e falls to 0.
		if (closing) {
			float k = 0.985f + 0.015f * e;
			Ui.translate(ctx, lw / 2f, lh / 2f);
			Ui.scale(ctx, k, k);
			Ui.translate(ctx, -lw / 2f, -lh / 2f);
		}
		Ui.pushAlpha(e);

		// Must run before drawing, because the header, grid, dock and drawer all read cols, gridX,
		// gridW and gridBottom.
		layout();
		Module liveMod = LivePreview.module();
		// Keeps the live preview bound to the open drawer. If it plays some other module, it
		// restarts on the drawer module when LivePreview supports it, and otherwise stops.
		if (liveMod != null && drawer != liveMod) {
			if (drawer != null && LivePreview.supports(drawer))
				LivePreview.start(drawer);
			else
				LivePreview.stop();
		}
		float lv = Easing.smooth(liveFade.to(LivePreview.active() ? 1f : 0f));
		if (LivePreview.active()) {
			// Passes half of the drawer's left edge as a fraction of field_22789, with a floor of
			// 0.15. With lw 960 at s = 1 and the drawer at rest at 694, that gives 694 / 960 / 2 ≈
			// 0.36.
			LivePreview.frame(Math.max(0.15f, drawerX * s / Math.max(1, field_22789) / 2f));
		}

		// Once the live fade is nearly complete, the aurora, grid, header and top bar are skipped
		// entirely instead of being drawn at zero alpha.
		if (lv < 0.99f) {
			Ui.pushAlpha(1f - lv);
			drawAurora(ctx);
			if (configsOpen)
				configs.draw(ctx, MARGIN, HEAD_Y, lw - MARGIN * 2f, lh - HEAD_Y - 70f, mx, my, true);
			else {
				drawHeader(ctx);
				drawGrid(ctx);
			}
			drawTopBar(ctx, e);
			Ui.popAlpha();
		}
		// The drawer is outside the (1 - lv) alpha, so it stays visible beside the live preview.
		drawDrawer(ctx);
		if (lv < 0.99f) {
			Ui.pushAlpha(1f - lv);
			drawDock(ctx, p);
			Ui.popAlpha();
		}
		// The live surface sits in front of everything but the tooltip.
		if (lv > 0.01f)
			drawLive(ctx, lv);
		// The tooltip comes after all layers so it is never covered. hoverTip was set during the
		// draws above.
		drawTooltip(ctx);
		Ui.popAlpha();
		Ui.pop(ctx);
		// Receives the unscaled pointer saved before the deck replaced it.
		OptionGallery.render(ctx, field_22789, field_22790, galleryX, galleryY);
	}

	/**
	 * Columns come from the width left after the margins and, while the drawer is open, 268 units
	 * for it. With lw 960 and the drawer open: avail = 960 - 268 - 92 = 600, cols = floor(610 /
	 * 148) = 4, gridW = 582, gridX = 46 + 9 = 55.
	 */
	private void layout() {
		float inset = drawer != null ? DRAWER_W + 18f : 0f;
		float avail = lw - inset - MARGIN * 2f;
		cols = Math.max(1, Math.min(6, (int) Math.floor((avail + GAP) / (TW + GAP))));
		gridW = cols * TW + (cols - 1) * GAP;
		gridX = MARGIN + Math.max(0, (avail - gridW) / 2f);
		gridBottom = lh - DOCK_BOTTOM - DOCK_H - 16f;
	}

	/**
	 * Zero or negative sizes are skipped. These come up when a tile's band clipped to the viewport
	 * is empty.
	 */
	private void hit(float x, float y, float w, float h, IntConsumer action) {
		if (w > 0 && h > 0) {
			hits.add(new Hit(x, y, w, h, action));
		}
	}

	private static float sin(float v) {
		return (float) Math.sin(v);
	}

	// ---- Aurora + pointer light ----

	private void drawAurora(class_332 ctx) {
		// The glow springs move even when the aurora is off, so turning it on does not make the
		// glow jump from an old position.
		float gx = glowX.to(mx), gy = glowY.to(my);
		if (!cfg().aurora.on())
			return;
		float t = Frame.timeF();
		float big = Math.max(lw, lh);
		// Parallax offset: 0 with the pointer at the centre, and up to ±15 horizontally and ±10
		// vertically at the edges. Each blob multiplies it by its own factor for depth.
		float ox = auroraX.to((mx / lw - .5f) * -30f), oy = auroraY.to((my / lh - .5f) * -20f);
		// Four slow-drifting blobs. Each base position is a fraction of the screen plus a sine
		// wobble with its own period and phase, and each radius scales with the longer side.
		blob(ctx, lw * (.18f + .07f * sin(t * .21f)) + ox, lh * (.24f + .10f * sin(t * .17f + 1.3f)) + oy, big * .21f,
			Theme.a(), .22f);
		blob(ctx, lw * (.84f + .06f * sin(t * .19f + 2.1f)) + ox * 1.6f,
			lh * (.76f + .08f * sin(t * .23f)) + oy * 1.6f, big * .23f, Theme.b(), .20f);
		blob(ctx, lw * (.56f + .12f * sin(t * .11f + 2f)) + ox * .6f,
			lh * (.06f + .06f * sin(t * .15f + .6f)) + oy * .6f, big * .16f, Theme.mix(.5f), .15f);
		blob(ctx, lw * (.10f + .05f * sin(t * .13f + 4f)) + ox * 1.2f,
			lh * (.92f + .05f * sin(t * .18f + 3f)) + oy * 1.2f, big * .15f, Theme.b(), .11f);
		// Soft light following the pointer.
		Ui.circleGlow(ctx, gx, gy, 6, 80, DeckStyle.accent(0f, .085f));
	}

	/**
	 * Inner radius is 30% of r, and the outer radius is capped at 480 so large screens do not
	 * produce huge glows.
	 */
	private static void blob(class_332 ctx, float cx, float cy, float r, int color, float alpha) {
		Ui.circleGlow(ctx, cx, cy, r * .30f, Math.min(480, r), Colors.withAlpha(color, alpha));
	}

	// ---- Top bar: wordmark, search, status ----

	private void drawTopBar(class_332 ctx, float e) {
		// The bar slides in from 16 units above as the eased open progress e goes from 0 to 1.
		Ui.push(ctx);
		Ui.translate(ctx, 0, (1f - e) * -16f);
		float cy = BAR_Y + BAR_H / 2f;

		// Crest + wordmark.
		float bx = MARGIN;
		Ui.shadow(ctx, bx, BAR_Y, BAR_H, BAR_H, 8, 9, DeckStyle.accent(0f, .38f));
		Ui.rect4(ctx, bx, BAR_Y, BAR_H, BAR_H, 8, Theme.accent(0f), Theme.accent(.2f), Theme.accent(.4f),
			Theme.accent(.2f));
		Ui.icon(ctx, "logo", bx + 5, BAR_Y + 5, 14, 0xFF071018);
		float tx = bx + BAR_H + 8f;
		Ui.textMid(ctx, Fonts.DISPLAY, "wifi", tx, cy - 3.6f, 11.5f, 0xFFF3F5F9);
		String word = "VISUALS";
		tx += .4f;
		// Letters are placed one at a time with 1.7 extra spacing, and the accent colour steps by
		// 0.07 per letter.
		for (int i = 0; i < word.length(); i++) {
			tx += Ui.textMid(ctx, Fonts.BOLD, String.valueOf(word.charAt(i)), tx, cy + 7.4f, 4.3f,
				Theme.accent(i * .07f)) + 1.7f;
		}

		// ---- Centre: search. Widens while focused or filled. ----
		float f = searchFocus.to(searchFocused ? 1f : 0f);
		float maxSearch = Math.max(145f, lw - 416f);
		// 190 wide when idle and empty, 240 when focused or filled, never wider than lw - 416 and
		// never narrower than 145. At lw 560 the limit works out as max(145, 144) = 145.
		float sw = Math.min(maxSearch, searchW.to(!searchFocused && search.isEmpty() ? 190f : 240f));
		float sh = 22f, sx = lw / 2f - sw / 2f, sy = cy - sh / 2f;
		boolean hs = Ui.hover(mx, my, sx, sy, sw, sh);
		if (f > .01f) {
			Ui.shadow(ctx, sx, sy, sw, sh, sh / 2f, 9, DeckStyle.accent(0f, .26f * f));
		}
		DeckStyle.glass(ctx, sx, sy, sw, sh, sh / 2f, .86f, .6f);
		Ui.stroke(ctx, sx, sy, sw, sh, sh / 2f, 1, Colors.lerp(DeckStyle.white(hs ? .10f : 0f),
			DeckStyle.accent(0f, .75f), f));
		Ui.icon(ctx, "search", sx + 8, cy - 4, 8, Colors.lerp(0xFF7E8696, Theme.accent(0f), f));
		// The caret is visible for 0.55 of each second and hidden while a selection exists.
		boolean blink = searchFocused && !searchEdit.selected() && Frame.time() % 1.0 < 0.55;
		if (search.isEmpty()) {
			// Room kept for the Ctrl F keycap while unfocused, so the placeholder is ellipsized
			// before it reaches the cap.
			float hint = searchFocused ? 0 : Ui.width(Fonts.BOLD, "Ctrl F", 5) + 16f;
			String ph = Ui.ellipsize(Fonts.REGULAR, Lang.get("wifi.ui.search"), 6.5f, sw - 26f - hint);
			Ui.textMid(ctx, Fonts.REGULAR, ph, sx + 21, cy, 6.5f, 0xFF7E8696);
			if (!searchFocused) {
				float kw = Ui.width(Fonts.BOLD, "Ctrl F", 5) + 8f;
				Ui.rect(ctx, sx + sw - kw - 6, cy - 5, kw, 10, 3.5f, 0x0FFFFFFF);
				Ui.textCenter(ctx, Fonts.BOLD, "Ctrl F", sx + sw - 6 - kw / 2f, cy, 5, 0xFF7E8696);
			}
			if (blink)
				Ui.rect(ctx, sx + 21, cy - 4.5f, .8f, 9, 0, Theme.accent(0f));
		} else {
			String shown = Ui.ellipsize(Fonts.REGULAR, search, 6.8f, sw - 42f);
			searchEdit.highlight(ctx, shown, sx + 21, cy, 6.8f);
			float tw = Ui.textMid(ctx, Fonts.REGULAR, shown, sx + 21, cy, 6.8f, 0xFFF3F5F9);
			if (blink)
				Ui.rect(ctx, sx + 22 + tw, cy - 4.5f, .8f, 9, 0, Theme.accent(0f));
			boolean hc = Ui.hover(mx, my, sx + sw - 18, sy, 18, sh);
			Ui.circle(ctx, sx + sw - 11, cy, 5.5f, hc ? 0x1AFFFFFF : 0x0FFFFFFF);
			Ui.icon(ctx, "close", sx + sw - 13.5f, cy - 2.5f, 5, hc ? 0xFFF3F5F9 : 0xFF7E8696);
		}
		// Clicking the field focuses search and leaves the profiles panel.
		hit(sx, sy, sw, sh, b -> {
			configsOpen = false;
			searchFocused = true;
		});
		// Registered after the field hit, so the reverse scan gives the clear button priority over
		// the field beneath it.
		if (!search.isEmpty())
			hit(sx + sw - 18, sy, 18, sh, b -> {
				setSearch("");
				searchFocused = true;
			});

		// ---- Right: one status pill (modules / fps / clock), width animated. ----
		String on = Integer.toString(Wifi.modules().enabledCount());
		// Counts come from the module registry on every pass, so toggling anywhere updates the
		// pill at once.
		String total = " / " + Wifi.modules().toggleableCount();
		String fps = Integer.toString(field_22787 != null ? field_22787.method_47599() : 0);
		String time = LocalTime.now().format(CLOCK);
		float modulesW = Math.max(26f, Ui.width(Fonts.BOLD, on + total, 7f)) + 23f;
		// The FPS segment is at least as wide as "000", so two- and three-digit rates keep the
		// same width.
		float fpsW = Math.max(Ui.width(Fonts.BOLD, fps, 7f), Ui.width(Fonts.BOLD, "000", 7f)) + 37f;
		float timeW = Ui.width(Fonts.BOLD, "00:00", 6.8f) + 29f;
		float want = modulesW + fpsW + timeW;
		// The first pass snaps to the full width instead of growing from zero.
		if (statusW.get() <= 0)
			statusW.snap(want);
		float stw = statusW.to(want), stx = lw - MARGIN - stw;
		float r = sh / 2f;
		Ui.shadow(ctx, stx, sy + 2, stw, sh, r, 9, DeckStyle.black(.32f));
		Ui.gradV(ctx, stx, sy, stw, sh, r, 0xF8232D3C, 0xF0111620);
		Ui.stroke(ctx, stx, sy, stw, sh, r, 1, DeckStyle.white(.15f));
		Ui.pushScissor(ctx, stx + 2, sy, stw - 4, sh);
		// Only the modules segment is hoverable and clickable. The FPS and clock segments are
		// display only.
		boolean statusHover = Ui.hover(mx, my, stx, sy, modulesW, sh);
		boolean enabledFilter = filter == ModuleFilter.ENABLED;
		Ui.rect(ctx, stx + 4, sy + 3, modulesW - 7, sh - 6, 8,
			enabledFilter || statusHover ? DeckStyle.accent(0f, enabledFilter ? .18f : .12f) : 0x08000000);
		Ui.circleGlow(ctx, stx + 12, cy, 2, 5, DeckStyle.accent(0f, .42f));
		Ui.circle(ctx, stx + 12, cy, 1.8f, Theme.accent(0f));
		tx = stx + 19;
		tx += Ui.textMid(ctx, Fonts.BOLD, on, tx, cy, 7f, 0xFFF3F5F9);
		Ui.textMid(ctx, Fonts.BOLD, total, tx, cy, 6.4f, 0xFFB5BCCA);
		float split = stx + modulesW;
		Ui.rect(ctx, split, cy - 5, .8f, 10, .4f, DeckStyle.white(.18f));
		Ui.icon(ctx, "gauge", split + 8, cy - 3.5f, 7, Theme.accent(.14f));
		tx = split + 19f;
		tx += Ui.textMid(ctx, Fonts.BOLD, fps, tx, cy, 7f, 0xFFF3F5F9);
		Ui.textMid(ctx, Fonts.BOLD, "FPS", tx + 3f, cy + .25f, 5.2f, 0xFFB5BCCA);
		split += fpsW;
		Ui.rect(ctx, split, cy - 5, .8f, 10, .4f, DeckStyle.white(.18f));
		Ui.icon(ctx, "clock", split + 8, cy - 3.5f, 7, 0xFFB5BCCA);
		Ui.textMid(ctx, Fonts.BOLD, time, split + 19f, cy, 6.8f, 0xFFF3F5F9);
		Ui.popScissor(ctx);
		if (statusHover)
			hoverTip = Lang.get("wifi.ui.status_modules");
		// Left click switches between the ENABLED filter and ALL. Other buttons do nothing.
		hit(stx, sy, modulesW, sh, b -> {
			if (b == 0)
				setFilter(!enabledFilter ? ModuleFilter.ENABLED : ModuleFilter.ALL);
		});

		// ---- Rebind hint ----
		float bh = bindHint.to(binding != null ? 1f : 0f);
		// The banner drops 5 units into place as it fades in and is skipped once nearly invisible.
		if (bh > .01f) {
			String txt = Lang.get("wifi.ui.press_key");
			float bw = Ui.width(Fonts.REGULAR, txt, 6.4f) + 30f, hx = lw / 2f - bw / 2f;
			float hy = BAR_Y + BAR_H + 8f - (1f - bh) * 5f;
			Ui.pushAlpha(bh);
			DeckStyle.glass(ctx, hx, hy, bw, 18, 9, .94f, .8f);
			Ui.stroke(ctx, hx, hy, bw, 18, 9, 1, DeckStyle.accent(0f, .6f));
			Ui.icon(ctx, "keyboard", hx + 8, hy + 5, 8, Theme.accent(0f));
			Ui.textMid(ctx, Fonts.REGULAR, txt, hx + 21, hy + 9, 6.4f, 0xFFF3F5F9);
			Ui.popAlpha();
		}
		Ui.pop(ctx);
	}

	// ---- Grid header: category, count, filter ----

	private boolean searching() {
		return !search.isEmpty();
	}

	/**
	 * Draws the header at the spring-eased grid position. The title and subtitle slide up 7 units
	 * while titleFade replays. The filter segments drop below the title when the title leaves no
	 * room for them.
	 */
	private void drawHeader(class_332 ctx) {
		if (!headSnapped) {
			headX.snap(gridX);
			headW.snap(gridW);
			headSnapped = true;
		}
		float hx = headX.to(gridX), hw = headW.to(gridW);
		float tf = Easing.outCubic(titleFade.to(1f));
		// The count covers the current category only and skips always-on modules, matching the
		// tiles that show a toggle.
		int total = 0, on = 0;
		for (Module mod : Wifi.modules().in(category)) {
			if (mod.isAlwaysOn())
				continue;
			total++;
			if (mod.isEnabled())
				on++;
		}
		boolean favorites = filter == ModuleFilter.FAVORITED;
		// The title comes from search first, then the favourites filter, then the category. The
		// subtitle shows a result count for the first two.
		String title = searching() ? Lang.get("wifi.ui.results")
			: favorites ? filter.label() : category.displayName();
		String sub = searching() || favorites
			? Lang.get("wifi.ui.results_count", visibleModules().size())
			: category.description();
		Ui.push(ctx);
		Ui.translate(ctx, 0, (1f - tf) * 7f);
		Ui.pushAlpha(tf);
		String icon = searching() ? "search" : favorites ? "star" : category.icon;
		float right = hx + hw, cy = HEAD_Y + 4f;
		ModuleFilter[] filters = ModuleFilter.values();
		String[] labels = new String[filters.length];
		float[] widths = new float[labels.length];
		// segW starts with 2 units of padding on each side. tx starts at the left padding and
		// collects the widths of the segments before the selected one, which gives the pill's
		// target offset.
		float segW = 4f, tx = 2f;
		for (int i = 0; i < labels.length; i++) {
			labels[i] = filters[i].label();
			widths[i] = Ui.width(Fonts.BOLD, labels[i], 6f) + 12f;
			if (i < filter.ordinal())
				tx += widths[i];
			segW += widths[i];
		}
		float segX = right - segW, segH = 16f;

		String cnt = on + " / " + total;
		float cntW = Ui.width(Fonts.BOLD, cnt, 6.2f) + 21f;
		float room = hw - 22f - Ui.width(Fonts.DISPLAY, title, 17f) - 14f;
		// If the title leaves less room than the segment strip needs, the strip moves 18 units
		// down beside the subtitle. In that case the subtitle is limited to the width left of the
		// strip.
		boolean stacked = room < segW;
		if (stacked)
			cy = HEAD_Y + 18f;
		// The count badge also needs room for an 8-unit gap plus its own width. It is hidden for
		// search, for favourites and for categories without toggleable modules.
		boolean showCount = !stacked && !searching() && !favorites && total > 0
			&& room >= segW + 8f + cntW;
		float subMax = stacked ? Math.max(0, hw - segW - 7f) : hw;

		Ui.iconGlow(ctx, icon, hx, HEAD_Y - 8f, 16, Theme.accent(0f), DeckStyle.accent(0f, .35f));
		Ui.textMid(ctx, Fonts.DISPLAY, Ui.ellipsize(Fonts.DISPLAY, title, 17f, Math.max(40, hw - 22f)), hx + 22f,
			HEAD_Y, 17f, 0xFFF3F5F9);
		// The subtitle is skipped entirely when 32 units or less remain for it.
		if (subMax > 32f)
			Ui.textMid(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, sub, 6.5f, subMax), hx + .5f, HEAD_Y + 17f,
				6.5f, 0xFF7E8696);
		Ui.popAlpha();
		Ui.pop(ctx);

		Ui.rect(ctx, segX, cy - segH / 2f, segW, segH, 6, 0x0FFFFFFF);
		Ui.stroke(ctx, segX, cy - segH / 2f, segW, segH, 6, 1, DeckStyle.white(.05f));
		float tw = widths[filter.ordinal()];
		if (!filterSnapped) {
			filterX.snap(tx);
			filterW.snap(tw);
			filterSnapped = true;
		}
		float px = filterX.to(tx), pw = Math.max(8f, filterW.to(tw));
		Ui.shadow(ctx, segX + px, cy - 6, pw, 12, 4.5f, 5, DeckStyle.accent(0f, .28f));
		Ui.gradH(ctx, segX + px, cy - 6, pw, 12, 4.5f, Theme.accent(0f), Theme.accent(.35f));
		float left = segX + 2f;
		for (int i = 0; i < labels.length; i++) {
			float cell = widths[i], center = left + cell / 2f;
			boolean hovered = Ui.hover(mx, my, left, cy - segH / 2f, cell, segH);
			// Label colour follows the pill's current eased position, so the dark text moves with
			// the pill rather than with the selection.
			boolean highlighted = center >= segX + px && center < segX + px + pw;
			int color = highlighted ? 0xFF071018 : hovered ? 0xFFF3F5F9 : 0xFFB5BCCA;
			Ui.textCenter(ctx, Fonts.BOLD, labels[i], center, cy, 6f, color);
			ModuleFilter target = filters[i];
			hit(left, cy - segH / 2f, cell, segH, b -> {
				if (b == 0)
					setFilter(target);
			});
			left += cell;
		}

		// Small count badge, shown when there is space.
		if (showCount) {
			float cw = cntW, cx = segX - 8f - cw;
			Ui.rect(ctx, cx, cy - segH / 2f, cw, segH, 8, 0x0FFFFFFF);
			if (on > 0)
				Ui.circleGlow(ctx, cx + 8.5f, cy, 2, 4, DeckStyle.accent(0f, .6f));
			Ui.circle(ctx, cx + 8.5f, cy, 2, on > 0 ? Theme.accent(0f) : 0xFF555C6A);
			Ui.textMid(ctx, Fonts.BOLD, cnt, cx + 14.5f, cy, 6.2f, 0xFFF3F5F9);
		}
	}

	/**
	 * Search and the favourites filter look across all modules, while other filters are limited to
	 * the current category. A module must pass the filter and, when searching, match the
	 * lowercased query.
	 */
	private List<Module> visibleModules() {
		List<Module> out = new ArrayList<>();
		String q = search.toLowerCase(Locale.ROOT);
		List<Module> source = searching() || filter == ModuleFilter.FAVORITED
			? Wifi.modules().all() : Wifi.modules().in(category);
		for (Module mod : source)
			if (filter.accepts(mod) && (!searching() || matches(mod, q)))
				out.add(mod);
		return out;
	}

	/**
	 * Checks the display name, then the id with underscores read as spaces, then the description,
	 * then each setting's display name, and returns at the first substring hit.
	 */
	private static boolean matches(Module mod, String q) {
		if (mod.displayName().toLowerCase(Locale.ROOT).contains(q))
			return true;
		if (mod.id.replace('_', ' ').contains(q))
			return true;
		if (mod.description().toLowerCase(Locale.ROOT).contains(q))
			return true;
		for (Setting<?> st : mod.settings())
			if (st.displayName().toLowerCase(Locale.ROOT).contains(q))
				return true;
		return false;
	}

	/**
	 * False whenever no drawer is open. It uses drawerX and drawerH from the last drawDrawer.
	 */
	private boolean overDrawer(float x, float y) {
		return drawer != null && Ui.hover(x, y, drawerX, DRAWER_TOP, DRAWER_W, drawerH);
	}

	/**
	 * Uses the dock bounds stored by the last drawDock.
	 */
	private boolean overDock(float x, float y) {
		return Ui.hover(x, y, dockLeft, dockTop, dockRight - dockLeft, DOCK_H);
	}

	// ---- Module grid ----

	private void drawGrid(class_332 ctx) {
		// The live flag is recomputed on every pass. Tiles not in mods stay non-live and fade out
		// below.
		List<Module> mods = visibleModules();
		for (Tile t : tiles.values())
			t.live = false;
		// Everything below the filter segments is clipped, so no tile reads
		// through the header.
		int rows = (mods.size() + cols - 1) / cols;
		float contentH = rows * TH + Math.max(0, rows - 1) * GAP;
		float viewH = gridBottom - GRID_TOP;
		// The extra 6 units let the last row's shadow scroll fully into view. The clamp pulls an
		// old target back when the list shrinks.
		scrollMax = Math.max(0, contentH - viewH + 6f);
		scrollTarget = clamp(scrollTarget, scrollMax);
		float sc = scroll.to(scrollTarget);
		// The entrance delays count down in seconds scaled by the animation speed setting.
		float dt = Frame.delta() * cfg().animSpeed.f();
		int fresh = 0;
		for (int i = 0; i < mods.size(); i++) {
			Module mod = mods.get(i);
			Tile t = tiles.computeIfAbsent(mod, k -> new Tile(k.isEnabled() && !k.isAlwaysOn()));
			t.live = true;
			t.tx = gridX + (i % cols) * (TW + GAP);
			t.ty = (i / cols) * (TH + GAP);
			// A tile coming onto the grid snaps to its slot and gets a staggered delay of 0.04 s
			// plus 0.022 s per tile placed in this pass; the third new tile waits 0.084 s.
			if (!t.placed) {
				t.x.snap(t.tx);
				t.y.snap(t.ty);
				t.appear.snap(0f);
				// Staggered entrance for newly placed tiles.
				t.delay = 0.04f + (fresh++) * 0.022f;
				t.placed = true;
			}
		}
		// Tiles react to the pointer only inside the grid band, away from the drawer and dock, and
		// not while dragging, binding or closing.
		boolean pointer = my >= GRID_TOP - 6f && my <= gridBottom + 6f
			&& !overDrawer(mx, my) && !overDock(mx, my) && dragRow == null && binding == null && !closing;
		// The clip extends 14 units above and below the viewport so hover lift and shadows are not
		// cut off.
		Ui.pushScissor(ctx, 0, GRID_TOP - 14f, lw, viewH + 28f);
		// Departing tiles fade out faster, at speed 22, and ignore the pointer. When nearly gone,
		// placed is cleared so a later return gets a fresh staggered entrance.
		for (Map.Entry<Module, Tile> en : tiles.entrySet()) {
			Tile t = en.getValue();
			if (t.live || !t.placed)
				continue;
			t.appear.setSpeed(22f);
			if (t.appear.to(0f) < .02f)
				t.placed = false;
			else
				drawTile(ctx, en.getKey(), t, sc, false);
		}
		for (Module mod : mods) {
			Tile t = tiles.get(mod);
			t.x.to(t.tx);
			t.y.to(t.ty);
			// A tile still waiting out its delay is skipped only while its appear value is near
			// zero. A tile that was already partly shown keeps drawing.
			if (t.delay > 0f) {
				t.delay -= dt;
				if (t.appear.get() <= .001f)
					continue;
			}
			t.appear.setSpeed(10f);
			t.appear.to(1f);
			drawTile(ctx, mod, t, sc, pointer);
		}
		Ui.popScissor(ctx);

		// The empty state fades in and out.
		float ef = emptyFade.to(mods.isEmpty() ? 1f : 0f);
		if (ef > .01f) {
			Ui.pushAlpha(ef);
			float cx = gridX + gridW / 2f, cy = GRID_TOP + Math.min(90f, viewH / 2f);
			Ui.circleGlow(ctx, cx, cy - 10, 14, 26, DeckStyle.accent(0f, .12f));
			Ui.icon(ctx, searching() ? "search" : "layers", cx - 11f, cy - 21f, 22, 0xFF7E8696);
			String key = searching() ? "wifi.ui.no_results"
				: filter == ModuleFilter.FAVORITED ? "wifi.ui.no_favorites" : "wifi.ui.none_enabled";
			Ui.textCenter(ctx, Fonts.BOLD, Lang.get(key), cx, cy + 14f, 7.2f, 0xFFB5BCCA);
			Ui.popAlpha();
		}
		// Any visible scroll movement relights the bar, which then fades over a short while.
		if (Math.abs(sc - scrollShown) > .05f)
			scrollBar.snap(1f);
		scrollShown = sc;
		float sb = scrollBar.to(0f);
		if (scrollMax > 0 && sb > .01f) {
			float trackH = viewH - 8f;
			// Bar length is proportional to the visible fraction, with a minimum of 18. With viewH
			// 300 and contentH 600: 292 × 300 / 606 ≈ 145.
			float barH = Math.max(18f, trackH * viewH / (contentH + 6f));
			float barY = GRID_TOP + 4f + (trackH - barH) * (sc / scrollMax);
			// The bar sits 9 units right of the header's eased right edge, so it follows the grid
			// when columns rebalance.
			Ui.rect(ctx, headX.get() + headW.get() + 9f, barY, 2.4f, barH, 1.2f,
				DeckStyle.accent(0f, .75f * Math.min(1f, sb * 2.5f)));
		}
	}

	/**
	 * Draws one tile at its eased position, scaled and lifted by its appear, hover and press
	 * values, and registers its clicks while it is live and mostly opaque.
	 */
	private void drawTile(class_332 ctx, Module mod, Tile t, float sc, boolean pointer) {
		float X = t.x.get(), Y = GRID_TOP + t.y.get() - sc;
		float ap = t.appear.get();
		boolean enabled = mod.isEnabled() && !mod.isAlwaysOn();
		// Off-screen tiles snap to their resting state instead of animating.
		if (Y + TH < GRID_TOP - 30f || Y > gridBottom + 30f) {
			t.hover.snap(0f);
			t.on.snap(enabled ? 1f : 0f);
			return;
		}
		boolean hov = pointer && t.live && Ui.hover(mx, my, X, Y, TW, TH);
		float hv = t.hover.to(hov ? 1f : 0f);
		float en = t.on.to(enabled ? 1f : 0f);
		float pr = t.press.to(0f);
		t.pulse = Math.max(0f, t.pulse - Frame.delta() * 2.4f);
		boolean sel = drawer == mod;
		// Alpha falls off across 0.9 × TH as a tile crosses the top or bottom edge of the grid,
		// multiplied with the appear fade.
		float edge = Easing.clamp01(1f - (GRID_TOP - Y) / (TH * .9f))
			* Easing.clamp01(1f - (Y + TH - gridBottom) / (TH * .9f));
		float alpha = Easing.clamp01(ap * 1.4f) * edge;
		if (alpha < .01f)
			return;
		// Grows from 90% with a small overshoot on entry, gains 2% under hover and loses up to
		// 4.5% while pressed.
		float scale = (0.90f + 0.10f * Easing.outBack(ap)) * (1f + .020f * hv) * (1f - .045f * pr);
		float lift = -1.8f * hv + (1f - Easing.outCubic(ap)) * 12f;
		Ui.push(ctx);
		Ui.translate(ctx, X + TW / 2f, Y + TH / 2f + lift);
		Ui.scale(ctx, scale, scale);
		Ui.translate(ctx, -TW / 2f, -TH / 2f);
		Ui.pushAlpha(alpha);

		DeckStyle.tileBackdrop(ctx, 0, 0, TW, TH, TILE_R, hv, en, t.pulse);
		// Light leans toward the pointer.
		float nx = 0f, ny = 0f;
		// The pointer offset from the tile centre is limited to [-1, 1] per axis and divided by
		// |nx| + |ny| when that sum exceeds 1. This keeps lean() within 0..1 for each corner.
		if (hv > .01f) {
			nx = Math.max(-1f, Math.min(1f, (mx - (X + TW / 2f)) / (TW / 2f)));
			ny = Math.max(-1f, Math.min(1f, (my - (Y + TH / 2f)) / (TH / 2f)));
			float sum = Math.max(1f, Math.abs(nx) + Math.abs(ny));
			nx /= sum;
			ny /= sum;
			float k = .085f * hv;
			Ui.rect4(ctx, 0, 0, TW, TH, TILE_R, DeckStyle.white(k * lean(nx, ny, -1, -1)),
				DeckStyle.white(k * lean(nx, ny, 1, -1)), DeckStyle.white(k * lean(nx, ny, 1, 1)),
				DeckStyle.white(k * lean(nx, ny, -1, 1)));
		}
		Ui.stroke(ctx, 0, 0, TW, TH, TILE_R, 1, DeckStyle.white(.075f + .035f * hv));
		if (hv > .01f) {
			float k = .30f * hv;
			Ui.stroke4(ctx, 0, 0, TW, TH, TILE_R, 1, DeckStyle.white(k * lean(nx, ny, -1, -1)),
				DeckStyle.white(k * lean(nx, ny, 1, -1)), DeckStyle.white(k * lean(nx, ny, 1, 1)),
				DeckStyle.white(k * lean(nx, ny, -1, 1)));
		}
		if (en > .01f)
			Ui.stroke4(ctx, 0, 0, TW, TH, TILE_R, 1, DeckStyle.accent(0f, .85f * en),
				DeckStyle.accent(.2f, .55f * en), DeckStyle.accent(.4f, .25f * en),
				DeckStyle.accent(.2f, .55f * en));
		if (sel)
			Ui.stroke(ctx, 0, 0, TW, TH, TILE_R, 1.3f, Theme.accent(0f));

		float is = 26f, iy = 10f; // Top alignment belongs to the icon tile.
		// Always-on tiles keep a brighter idle icon, because they have no toggle to show their
		// state.
		int idle = Colors.lerp(0xFF7E8696, 0xFFF3F5F9, mod.isAlwaysOn() ? .55f + .45f * hv : hv * .7f);
		DeckStyle.tileIcon(ctx, 10f, iy, mod.icon, idle, en);
		if (!mod.isAlwaysOn())
			DeckStyle.toggle(ctx, TW - 32f, iy + (is - 11) / 2f, 22, 11, en, hv);
		else
			Ui.icon(ctx, "chevron_right", TW - 18f, iy + (is - 8) / 2f, 8, Colors.lerp(0xFF555C6A, 0xFFB5BCCA, hv));

		float lit = Math.max(en, hv);
		Ui.textMid(ctx, Fonts.BOLD, Ui.ellipsize(Fonts.BOLD, mod.displayName(), 7.4f, TW - 20f), 10f, iy + 38f, 7.4f,
			Colors.lerp(0xFFCDD3DE, 0xFFF3F5F9, lit));
		// Wrapped once per tile and reused on later passes.
		if (t.description == null)
			t.description = Ui.wrap(Fonts.REGULAR, mod.description(), 5.7f, TW - 20f);
		for (int i = 0; i < Math.min(2, t.description.size()); i++) {
			String line = t.description.get(i);
			// The third wrapped line joins the second so the ellipsis lands at the end.
			if (i == 1 && t.description.size() > 2)
				line += " " + t.description.get(2);
			Ui.textMid(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, line, 5.7f, TW - 20f), 10f, iy + 49.5f + i * 8f,
				5.7f, 0xFF7E8696);
		}

		// The bind keycap; its text morphs in place.
		float by = TH - 22f;
		boolean bindingThis = binding == mod;
		// The keycap shows while this tile waits for a key, or when a key is bound on a toggleable
		// module.
		if (bindingThis || mod.key() > 0 && !mod.isAlwaysOn()) {
			String key = bindingThis ? "..." : Keys.name(mod.key());
			float kw = Ui.width(Fonts.BOLD, key, 5.2f) + 19f;
			if (bindingThis) {
				// Armed: the cap breathes.
				float pulse = .55f + .45f * sin(Frame.timeF() * 6f);
				Ui.shadow(ctx, 10f, by, kw, 13, 4.5f, 5, DeckStyle.accent(0f, .40f * pulse));
				Ui.rect(ctx, 10f, by, kw, 13, 4.5f, DeckStyle.accent(0f, .22f));
				Ui.stroke(ctx, 10f, by, kw, 13, 4.5f, 1, Theme.accent(0f));
			} else {
				DeckStyle.chip(ctx, 10f, by, kw, 13, 0f);
			}
			Ui.icon(ctx, "keyboard", 14f, by + 3.5f, 6, bindingThis ? Theme.accent(0f) : 0xFF7E8696);
			Ui.textMid(ctx, Fonts.BOLD, key, 23f, by + 6.5f, 5.2f, bindingThis ? Theme.accent(0f) : 0xFFB5BCCA);
		}

		// The gear sits 25 units from the right edge and the favourite star 20 units left of it,
		// both in the bottom row.
		float gx = TW - 25f, gy = 75f;
		boolean overGear = hov && Ui.hover(mx, my, X + gx - 2, Y + gy - 2, 19, 19);
		float gh = t.gear.to(overGear ? 1f : 0f);
		Ui.rect(ctx, gx, gy, 15, 15, 5.5f,
			sel ? DeckStyle.accent(0f, .20f) : Colors.lerp(DeckStyle.white(.05f + .03f * hv), 0x1AFFFFFF, gh));
		Ui.icon(ctx, "gear", gx + 3.5f, gy + 3.5f, 8,
			sel ? Theme.accent(0f) : Colors.lerp(Colors.lerp(0xFF7E8696, 0xFFB5BCCA, hv), 0xFFF3F5F9, gh));
		float fx = gx - 20f;
		boolean overFavorite = hov && Ui.hover(mx, my, X + fx - 2, Y + gy - 2, 19, 19);
		Ui.rect(ctx, fx, gy, 15, 15, 5.5f, overFavorite ? 0x1AFFFFFF : 0x0FFFFFFF);
		Ui.icon(ctx, "star", fx + 3.5f, gy + 3.5f, 8, mod.isFavorite() ? Theme.accent(0f)
			: overFavorite ? 0xFFF3F5F9 : 0xFF7E8696);
		if (overFavorite)
			hoverTip = Lang.get(mod.isFavorite() ? "wifi.ui.unfavorite" : "wifi.ui.favorite");

		Ui.popAlpha();
		Ui.pop(ctx);
		// The body, gear and star are registered in that order, so the reverse scan favours the
		// two buttons. Each area is clipped to the viewport band ±6 so hidden parts cannot be
		// clicked.
		if (t.live && alpha > .5f) {
			// Register only the band of the tile that lies inside the grid viewport.
			float y0 = Math.max(Y, GRID_TOP - 6f), y1 = Math.min(Y + TH, gridBottom + 6f);
			hit(X, y0, TW, y1 - y0, b -> tileClick(mod, t, b));
			float g0 = Math.max(Y + gy - 2, GRID_TOP - 6f), g1 = Math.min(Y + gy + 17, gridBottom + 6f);
			hit(X + gx - 2, g0, 19, g1 - g0, b -> openDrawer(mod));
			hit(X + fx - 2, g0, 19, g1 - g0, b -> {
				if (b == 0) {
					mod.toggleFavorite();
					ClickGuiScreen.click(mod.isFavorite());
				}
			});
		}
	}

	/**
	 * Weight for a corner (u, v) from the pointer direction. With the pointer normalised to (-0.5,
	 * -0.5), the top-left corner gets 1, the bottom-right 0, and the other two 0.5.
	 */
	private static float lean(float nx, float ny, int u, int v) {
		return .5f + .5f * (nx * u + ny * v);
	}

	/**
	 * Always-on modules ignore the toggle and bind branches, so any button on them opens the
	 * drawer.
	 */
	private void tileClick(Module mod, Tile t, int button) {
		// Left click toggles, middle click arms key binding, anything else
		// opens the settings drawer.
		if (button == 0 && !mod.isAlwaysOn()) {
			mod.toggle();
			t.pulse = 1f;
			t.press.snap(1f);
			ClickGuiScreen.toggled(mod.isEnabled());
		} else if (button == 2 && !mod.isAlwaysOn()) {
			binding = mod;
			ClickGuiScreen.click(true);
		} else {
			t.press.snap(.6f);
			openDrawer(mod);
		}
	}

	/**
	 * Opening the module that is already open closes it instead. Otherwise the scroll and content
	 * fade restart from zero and the sections are rebuilt for the new module.
	 */
	private void openDrawer(Module mod) {
		configsOpen = false;
		if (drawer == mod) {
			closeDrawer();
			return;
		}
		Stage.releaseCard(); // The previous card's subjects must not live on.
		drawer = mod;
		drawerScrollTarget = 0f;
		drawerScroll.snap(0f);
		drawerFade.snap(0f);
		// The switch starts at the module's current state so it does not animate on open.
		headSwitch.snap(mod.isEnabled() ? 1f : 0f);
		rebuildGroups(mod);
		ClickGuiScreen.click(true);
	}

	/**
	 * Does nothing when no drawer is open, so it is also called freely from clicks on empty space.
	 */
	private void closeDrawer() {
		if (drawer != null) {
			drawer = null;
			drawerPreview = null;
			Stage.releaseCard(); // Stops the subjects the card may have spawned.
			ClickGuiScreen.click(false);
		}
	}

	/**
	 * Starts a group at the first setting and at each setting with a section. Sectionless settings
	 * join the current group. Settings without a row are skipped and empty groups are dropped.
	 * Settings A, B (section x) and C give [main: A] and [x: B, C].
	 */
	private void rebuildGroups(Module mod) {
		groups.clear();
		Group g = null;
		for (Setting<?> st : mod.settings()) {
			if (g == null || st.section() != null)
				groups.add(g = new Group(st.section() != null ? Lang.get(st.section()) : Lang.get("wifi.ui.main")));
			DeckRows.Row row = DeckRows.of(st);
			if (row != null)
				g.rows.add(row);
		}
		groups.removeIf(grp -> grp.rows.isEmpty());
		for (Group gr : groups) {
			boolean any = false;
			for (DeckRows.Row r : gr.rows)
				any |= r.visible();
			// Visibility is snapped rather than faded so a freshly opened drawer does not animate
			// its sections in.
			gr.show.snap(any ? 1f : 0f);
		}
	}

	// ---- Settings drawer ----

	private void drawDrawer(class_332 ctx) {
		// drawerShown keeps the last module while the panel slides out and is cleared once the
		// slide nearly ends.
		float k = drawerPos.to(drawer != null ? 1f : 0f);
		if (drawer != null)
			drawerShown = drawer;
		if (drawer == null && k < .01f)
			drawerShown = null;
		// Rides above the dock whenever the two would collide, so the dock can
		// never end up beneath the drawer.
		float restX = lw - DRAWER_W - 16f, bottom = restX < dockRight + 10f ? dockTop - 10f : lh - 16f;
		// If the resting drawer would come within 10 units of the dock's right edge, it ends 10
		// above the dock; otherwise 16 above the bottom of the screen.
		drawerH = bottom - DRAWER_TOP;
		// Slides in from 290 units (width plus 40) right of its resting position.
		drawerX = restX + (1f - k) * (DRAWER_W + 40f);
		if (drawerShown == null || k < .01f)
			return;
		Module mod = drawerShown;
		float x = drawerX, y = DRAWER_TOP, w = DRAWER_W, h = drawerH;
		Ui.pushAlpha(Easing.clamp01(k * 1.4f));
		Ui.shadow(ctx, x, y, w, h, 16, 22, DeckStyle.accent(0f, .10f));
		DeckStyle.glass(ctx, x, y, w, h, 16, .95f, 1.2f);
		// Accent hairline along the top edge, fading out at both ends.
		float ln = (w - 60f) / 2f;
		Ui.gradH(ctx, x + 30f, y, ln, 1.2f, .6f, DeckStyle.accent(0f, 0f), Theme.accent(0f));
		Ui.gradH(ctx, x + 30f + ln, y, ln, 1.2f, .6f, Theme.accent(.4f), DeckStyle.accent(.4f, 0f));
		// Empty action: clicks on the panel background are consumed so they do not reach the grid
		// or close the drawer.
		hit(x, y, w, h, b -> {});

		float cf = Easing.outCubic(drawerFade.to(1f));
		Ui.pushScissor(ctx, x + 1, y + 1, w - 2, h - 2);
		Ui.pushAlpha(cf);
		Ui.push(ctx);
		Ui.translate(ctx, (1f - cf) * 12f, 0f);
		// Content is drawn translated by shift while it fades in. Hover tests add shift to match
		// what is drawn, and drawSettings receives px + shift because the translation is removed
		// first.
		float shift = (1f - cf) * 12f;

		float px = x + PAD, pw = w - PAD * 2f, top = y + 14f;
		Ui.shadow(ctx, px, top, 30, 30, 9, 9, DeckStyle.accent(0f, .4f));
		Ui.rect4(ctx, px, top, 30, 30, 9, Theme.accent(0f), Theme.accent(.2f), Theme.accent(.4f), Theme.accent(.2f));
		Ui.icon(ctx, mod.icon, px + 8, top + 8, 14, 0xFF071018);
		MenuStyle.caps(ctx, mod.category.displayName(), px + 38f, top + 7.5f, 4.6f, 1.2f, DeckStyle.accent(0f, .9f));
		// The title is ellipsized to leave room for the close button.
		Ui.textMid(ctx, Fonts.DISPLAY, Ui.ellipsize(Fonts.DISPLAY, mod.displayName(), 12.5f, pw - 38f - 24f), px + 38f,
			top + 21f, 12.5f, 0xFFF3F5F9);
		float clx = x + w - PAD - 17f;
		boolean hc = Ui.hover(mx, my, clx + shift, top, 17, 17);
		float ch = closeHover.to(hc ? 1f : 0f);
		Ui.circle(ctx, clx + 8.5f, top + 8.5f, 8.5f, Colors.lerp(0x0FFFFFFF, 0x1AFFFFFF, ch));
		Ui.icon(ctx, "close", clx + 5.5f, top + 5.5f, 6, Colors.lerp(0xFF7E8696, 0xFFF3F5F9, ch));
		hit(clx, top, 17, 17, b -> closeDrawer());

		// Shows up to three lines of description. A fourth line is appended to the third and
		// ellipsized there.
		List<String> lines = Ui.wrap(Fonts.REGULAR, mod.description(), 6.2f, pw);
		int n = Math.min(3, lines.size());
		for (int i = 0; i < n; i++) {
			String line = lines.get(i);
			if (i == 2 && lines.size() > 3)
				line = Ui.ellipsize(Fonts.REGULAR, line + " " + lines.get(3), 6.2f, pw);
			Ui.textMid(ctx, Fonts.REGULAR, line, px, top + 42f + i * 8.8f, 6.2f, 0xFFB5BCCA);
		}
		// Vertical cursor for the control rows, just below the description.
		float cy = top + 38f + n * 8.8f + 7;
		// The control field acts like one segmented application-settings row.
		if (!mod.isAlwaysOn()) {
			float rh = 24f;
			Ui.rect(ctx, px, cy, pw, rh, 8, DeckStyle.white(.045f));
			Ui.stroke(ctx, px, cy, pw, rh, 8, 1, DeckStyle.white(.05f));
			boolean bindingThis = binding == mod;
			String key = bindingThis ? "..." : mod.key() > 0 ? Keys.name(mod.key()) : Lang.get("wifi.ui.none");
			float kw = Math.max(22f, Ui.width(Fonts.BOLD, key, 5.8f) + 13f);
			// The key chip is right-aligned, at least 22 wide, and shows "...", the bound key
			// name, or the localised none text.
			float kx = px + pw - 6f - kw;
			boolean hk = Ui.hover(mx, my, kx + shift, cy + 5, kw, 14);
			float kh = keyHover.to(hk ? 1f : 0f);
			if (bindingThis) {
				// Same as the tiles: the field glows while armed.
				float pulse = .55f + .45f * sin(Frame.timeF() * 6f);
				Ui.shadow(ctx, kx, cy + 5, kw, 14, 5, 6, DeckStyle.accent(0f, .45f * pulse));
				Ui.rect(ctx, kx, cy + 5, kw, 14, 5, DeckStyle.accent(0f, .2f));
				Ui.stroke(ctx, kx, cy + 5, kw, 14, 5, 1, Theme.accent(0f));
			} else
				DeckStyle.chip(ctx, kx, cy + 5, kw, 14, kh);
			Ui.textCenter(ctx, Fonts.BOLD, key, kx + kw / 2f, cy + 12f, 5.8f,
				bindingThis ? Theme.accent(0f) : Colors.lerp(0xFFB5BCCA, 0xFFF3F5F9, kh));
			String kl = Lang.get("wifi.ui.key");
			float klw = MenuStyle.capsWidth(kl, 4.5f, 1.1f);
			MenuStyle.caps(ctx, kl, kx - 7f - klw, cy + 12f, 4.5f, 1.1f, 0xFF7E8696);
			// The enable toggle's area runs from the left edge up to 6 units before the key label,
			// so the two controls never share a click area.
			float keyLeft = kx - 7f - klw - 6f;
			if (hk)
				hoverTip = Lang.get("wifi.ui.bind_tip");
			hit(kx, cy + 4.0f, kw, 16f, b -> {
				binding = mod;
				ClickGuiScreen.click(true);
			});
			boolean on = mod.isEnabled();
			float sk = headSwitch.to(on ? 1f : 0f);
			boolean hs = Ui.hover(mx, my, px + shift, cy, keyLeft - px, rh);
			float sh = stateHover.to(hs ? 1f : 0f);
			DeckStyle.toggle(ctx, px + 8, cy + 6, 24, 12, sk, sh);
			Ui.textMid(ctx, Fonts.BOLD, Lang.get(on ? "wifi.ui.enabled" : "wifi.ui.disabled"), px + 39, cy + 12f,
				6.4f, Colors.lerp(0xFF7E8696, Theme.accent(0f), sk));
			// Toggling here also pulses the module's grid tile, if one exists.
			hit(px, cy, keyLeft - px, rh, b -> {
				mod.toggle();
				Tile t = tiles.get(mod);
				if (t != null)
					t.pulse = 1f;
				ClickGuiScreen.toggled(mod.isEnabled());
			});
			cy += rh + 6f;
		}
		// Entity modules get a player preview entry, and HUD modules a HUD editor entry. Each
		// takes 28 units before the settings list starts.
		if (mod.category == Category.ENTITY) {
			PlayerPreviewScreen.entry(ctx, px, cy, pw, 22, Ui.hover(mx, my, px + shift, cy, pw, 22));
			hit(px, cy, pw, 22, b -> {
				if (b == 0)
					PlayerPreviewScreen.open(this, mod);
			});
			cy += 28f;
		} else if (mod instanceof HudModule) {
			boolean he = Ui.hover(mx, my, px + shift, cy, pw, 22);
			float eh = editHover.to(he ? 1f : 0f);
			Ui.rect(ctx, px, cy, pw, 22, 8,
				Colors.lerp(DeckStyle.white(.045f), DeckStyle.accent(0f, .16f), eh));
			Ui.stroke(ctx, px, cy, pw, 22, 8, 1, Colors.lerp(DeckStyle.white(.05f), DeckStyle.accent(0f, .7f), eh));
			Ui.icon(ctx, "move", px + 9, cy + 6.5f, 9, Colors.lerp(0xFFB5BCCA, Theme.accent(0f), eh));
			Ui.textMid(ctx, Fonts.BOLD, Lang.get("wifi.ui.hud_editor"), px + 24, cy + 11f, 6.4f, 0xFFF3F5F9);
			Ui.icon(ctx, "chevron_right", px + pw - 13, cy + 8, 6, 0xFF7E8696);
			hit(px, cy, pw, 22, b -> {
				ClickGuiScreen.click(true);
				if (field_22787 != null)
					field_22787.method_1507(new HudEditorScreen(this));
			});
			cy += 28f;
		}
		// The translation is removed before the list, because drawSettings does its own horizontal
		// offset through px.
		Ui.pop(ctx);

		// The list fills the space from below the control rows to 8 units above the drawer's
		// bottom edge.
		listTop = cy + 2f;
		listBottom = y + h - 8f;
		drawSettings(ctx, mod, px + shift, pw);
		Ui.popAlpha();
		Ui.popScissor(ctx);
		Ui.popAlpha();
	}

	/**
	 * Draws an optional preview card and then each settings group inside a clipped, scrolling
	 * view. It recomputes the scroll limit from the content drawn, and registers one hit over the
	 * whole list that clickRows dispatches.
	 */
	private void drawSettings(class_332 ctx, Module mod, float px, float pw) {
		float viewH = listBottom - listTop, inner = pw - 18f;
		boolean inView = Ui.hover(mx, my, px - 14f, listTop, pw + 28f, viewH);
		// Rows react to hover only when the pointer is inside the list and nothing is being
		// dragged, waiting for a key or closing.
		boolean allowHover = inView && dragRow == null && binding == null && drawer != null;
		float sc = drawerScroll.to(drawerScrollTarget);
		Ui.pushScissor(ctx, px - 14f + 1f, listTop, pw + 28f - 2f, viewH);
		float cy = listTop + 4f - sc;

		// A previewable module shows what it does before you toggle it.
		Previewable preview = Previews.of(mod);
		drawerPreview = null;
		if (preview != null) {
			// The card is the preview height capped at 96, plus 14 for its caption.
			float ph = Math.min(96f, preview.previewHeight(pw)) + 14f;
			// The card is drawn only when it overlaps the visible list and no close or gallery is
			// in progress. Space is still reserved below so the layout does not change while
			// scrolling.
			if (drawer != null && !closing && !OptionGallery.active() && cy + ph > listTop - 4f && cy < listBottom + 4f) {
				Ui.rect(ctx, px, cy, pw, ph, 10, DeckStyle.black(.25f));
				Ui.stroke(ctx, px, cy, pw, ph, 10, 1, DeckStyle.white(.05f));
				Ui.pushScissor(ctx, px + 1, cy + 1, pw - 2, ph - 2);
				preview.drawPreview(ctx, px + 6, cy + 12f, pw - 12f, ph - 16f);
				Ui.popScissor(ctx);
				float hy0 = Math.max(cy, listTop), hy1 = Math.min(cy + ph, listBottom);
				if (Previews.clickable(mod) && hy1 > hy0)
					hit(px, hy0, pw, hy1 - hy0, b -> {
					Previews.toggleLive(mod);
					ClickGuiScreen.click(LivePreview.active());
				});
				else if (hy1 > hy0)
				drawerPreview = preview;
				Ui.circle(ctx, px + 10, cy + 8.5f, 1.3f, DeckStyle.accent(0f, .9f));
				MenuStyle.caps(ctx, Lang.get("wifi.ui.preview"), px + 14.5f, cy + 8.5f, 4.4f, 1.2f, 0xFF7E8696);
			}
			// Record the preview even off-screen so scrolling back does not jump.
			cy += ph + 8f;
		}

		// Each group's body height is the sum of its row heights scaled by their reveal values. A
		// non-finite row height is treated as 17.
		for (Group g : groups) {
			boolean any = false;
			float body = 0f;
			for (DeckRows.Row r : g.rows) {
				any |= r.visible();
				float rv = Easing.smooth(r.reveal.to(r.visible() ? 1f : 0f));
				float rh = r.height(inner);
				if (!Float.isFinite(rh))
					rh = 17f;
				body += rh * rv;
			}
			float gv = Easing.smooth(g.show.to(any ? 1f : 0f));
			if (gv < .01f)
				continue;
			// A 25-unit title strip, scaled by the group's fade, plus the eased row heights. A
			// group with three fully shown 17-unit rows is 25 + 51 = 76.
			float gh = 25f * gv + body;
			if (cy + gh > listTop - 4f && cy < listBottom + 4f) {
				Ui.pushAlpha(gv);
				Ui.rect(ctx, px, cy, pw, gh, 10, DeckStyle.white(.035f));
				Ui.stroke(ctx, px, cy, pw, gh, 10, 1, DeckStyle.white(.05f));
				Ui.rect(ctx, px + 9, cy + 8, 2, 5, 1, DeckStyle.accent(0f, .9f));
				MenuStyle.caps(ctx, g.title, px + 15f, cy + 10.5f, 4.6f, 1.2f, 0xFF7E8696);
				// Rows unfold and collapse; the group height eases with them.
				float ry = cy + 19f * gv;
				for (DeckRows.Row r : g.rows) {
					float rv = Easing.smooth(r.reveal.get());
					if (rv < .01f)
						continue;
					float full = r.height(inner);
					if (!Float.isFinite(full))
						full = 17f;
					float rh = full * rv;
					// Every revealed row is laid out, even off-screen, so its stored position
					// matches where clicks and drags land after scrolling.
					r.layout(px + 9f, ry, inner);
					if (ry + rh > listTop - 4f && ry < listBottom + 4f) {
						Ui.pushScissor(ctx, px + 1, ry, pw - 2, rh);
						Ui.pushAlpha(rv);
						r.render(ctx, mx, my, allowHover || r.isDragging());
						Ui.popAlpha();
						Ui.popScissor(ctx);
						String tip = allowHover ? r.tooltip(mx, my) : null;
						if (tip != null)
							hoverTip = tip;
					}
					ry += rh;
				}
				Ui.popAlpha();
			}
			cy += gh + 7f;
		}
		// sc is added back so contentH is the scroll-independent height of everything in the list.
		float contentH = cy + sc - listTop - 3f;
		if (groups.isEmpty() && preview == null) {
			Ui.textCenter(ctx, Fonts.REGULAR, Lang.get("wifi.ui.no_settings"), px + pw / 2f, listTop + 22f, 6.4f,
				0xFF7E8696);
			contentH = 0f;
		}
		Ui.popScissor(ctx);

		// The limit is recomputed after drawing and the target is clamped again, so collapsing
		// rows pull the scroll back into range.
		drawerScrollMax = Math.max(0, contentH - viewH);
		drawerScrollTarget = clamp(drawerScrollTarget, drawerScrollMax);
		float l = px - 14f + 1f, fw = pw + 28f - 2f;
		// Fade bands mark hidden content above and below. Each appears once more than one unit is
		// hidden on that side.
		if (sc > 1f)
			Ui.gradV(ctx, l, listTop, fw, 10f, 0f, Colors.withAlpha(0x10151E, .95f), Colors.withAlpha(0x10151E, 0f));
		if (drawerScrollMax - sc > 1f)
			Ui.gradV(ctx, l, listBottom - 12f, fw, 12f, 0f, Colors.withAlpha(0x0C1018, 0f),
				Colors.withAlpha(0x0C1018, .95f));
		if (drawerScrollMax > 0f) {
			// Bar length is the visible fraction of the list, with a minimum of 16.
			float barH = Math.max(16f, viewH * viewH / contentH);
			float barY = listTop + (viewH - barH) * Easing.clamp01(sc / drawerScrollMax);
			Ui.rect(ctx, px + pw + 14f - 5f, barY, 2.2f, barH, 1.1f, DeckStyle.accent(0f, .6f));
		}
		// One hit covers the whole list. Per-row hit testing happens in clickRows using clickX and
		// clickY.
		hit(px - 14f, listTop, pw + 28f, viewH, this::clickRows);
	}

	/**
	 * Offers the click to the preview first, then to each visible row of each shown group in
	 * order. The first row that accepts it stops the search, and it becomes dragRow if it reports
	 * dragging.
	 */
	private void clickRows(int button) {
		// The interactive preview gets clicks over its surface first.
		if (drawerPreview != null && drawerPreview.mouseClicked(clickX, clickY)) {
			ClickGuiScreen.click(true);
			return;
		}
		for (Group g : groups) {
			if (g.show.get() < .5f)
				continue;
			for (DeckRows.Row r : g.rows) {
				if (!r.visible() || r.reveal.get() < .5f)
					continue;
				if (r.mouseClicked(clickX, clickY, button)) {
					if (r.isDragging())
						dragRow = r;
					return;
				}
			}
		}
	}

	// ---- Dock ----

	private void drawDock(class_332 ctx, float p) {
		// Rebuilt on every pass. Category items are active only when no search or profiles panel
		// overrides the category.
		List<DockItem> items = new ArrayList<>();
		for (Category c : Category.values())
			items.add(new DockItem("cat_" + c.id, c.displayName(), c.icon, () -> setCategory(c),
				!configsOpen && !searching() && category == c, true));
		// Separator between the categories and the panels.
		items.add(null);
		items.add(new DockItem("hud", Lang.get("wifi.ui.hud_editor"), "layers", () -> {
			ClickGuiScreen.click(true);
			if (field_22787 != null)
				field_22787.method_1507(new HudEditorScreen(this));
		}, false, false));
		// Profiles counts as a category-type item, so it gets the sliding pill while the panel is
		// open.
		items.add(new DockItem("profiles", Lang.get("wifi.ui.profiles"), "list", this::openConfigs, configsOpen, true));
		Module theme = Wifi.modules().get(Theme.class), menu = cfg();
		items.add(new DockItem("theme", theme.displayName(), theme.icon, () -> openDrawer(theme), drawer == theme,
			false));
		items.add(new DockItem("menu", menu.displayName(), menu.icon, () -> openDrawer(menu), drawer == menu, false));

		float sepW = 9f;
		float inset = drawer != null ? DRAWER_W + 18f : 0f;
		// Centred in the space left of the drawer while the drawer is open.
		float want = (lw - inset) / 2f;
		if (!dockSnapped) {
			dockCenter.snap(want);
			dockSnapped = true;
		}
		float center = dockCenter.to(want);
		float dockY = lh - DOCK_BOTTOM - DOCK_H + (1f - Easing.outBack(p)) * 46f;
		// Unmagnified dock width: items of 26 and separators of 9, joined by 7-unit gaps. With n
		// items and one separator this is 33n + 9.
		float raw = -DOCK_GAP;
		for (DockItem it : items)
			raw += (it == null ? sepW : DOCK_ITEM) + DOCK_GAP;
		// Magnification applies only when the pointer is within 24 units above the dock and within
		// the dock's half-width plus 34 of its centre.
		boolean near = my > dockY - 24f && my < lh && Math.abs(mx - center) < raw / 2f + 34f && !closing;

		// Magnify around the pointer (a Gaussian over item centres).
		float[] widths = new float[items.size()];
		float total = -DOCK_GAP, bx = center - raw / 2f;
		for (int i = 0; i < items.size(); i++) {
			DockItem it = items.get(i);
			float base = it == null ? sepW : DOCK_ITEM;
			if (it == null) {
				widths[i] = sepW;
			} else {
				float target = 1f;
				if (near) {
					// Gaussian over distance in steps of 38 units. An item directly under the
					// pointer grows by a factor of 1.36 to about 35; one 38 units away grows by 1
					// + 0.36 × e^-1 ≈ 1.13.
					float d = (mx - (bx + base / 2f)) / 38f;
					target = 1f + .36f * (float) Math.exp(-d * d);
				}
				widths[i] = DOCK_ITEM * dockScale.computeIfAbsent(it.id(), key -> new Anim(1f, 15f)).to(target);
			}
			total += widths[i] + DOCK_GAP;
			// Centres for the Gaussian advance by the unmagnified size, so magnification never
			// feeds back into its own input.
			bx += base + DOCK_GAP;
		}
		float dw = total + DOCK_PAD * 2f;
		float dx = center - dw / 2f;
		// Kept at least 4 units inside both screen edges.
		dx = Math.max(4f, Math.min(dx, lw - dw - 4f));
		dockLeft = dx;
		dockRight = dx + dw;
		dockTop = dockY;

		Ui.shadow(ctx, dx, dockY, dw, DOCK_H, 15, 16, DeckStyle.accent(0f, .08f));
		DeckStyle.glass(ctx, dx, dockY, dw, DOCK_H, 15, .9f, 1.1f);
		hit(dx, dockY, dw, DOCK_H, b -> {}); // the dock eats its own clicks

		float[] cxs = new float[items.size()];
		// Items are bottom-aligned and grow upward as they magnify.
		float bottom = dockY + DOCK_H - DOCK_GAP;
		float x = dx + DOCK_PAD;
		DockItem hovered = null;
		float hovX = 0, hovTop = 0, activeX = 0, activeSize = DOCK_ITEM;
		boolean anyActive = false;
		for (int i = 0; i < items.size(); i++) {
			DockItem it = items.get(i);
			float w = widths[i];
			cxs[i] = x + w / 2f;
			if (it == null) {
				Ui.rect(ctx, x + w / 2f - .4f, dockY + 12f, .8f, 16f, 0f, DeckStyle.white(.12f));
			} else {
				float top = bottom - w;
				// The hover area is padded 3.5 units on each side and extends 4 above and 7 below
				// the item.
				boolean hv = Ui.hover(mx, my, x - 3.5f, top - 4f, w + 7f, w + 11f)
					&& !closing;
				Ui.rect(ctx, x, top, w, w, w * .30f, hv ? 0x1AFFFFFF : 0x0FFFFFFF);
				Ui.stroke(ctx, x, top, w, w, w * .30f, 1, DeckStyle.white(.05f));
				if (hv) {
					hovered = it;
					hovX = cxs[i];
					hovTop = top;
				}
				// The active category-type item gets the sliding pill.
				if (it.active() && it.isCategory()) {
					anyActive = true;
					activeX = cxs[i];
					activeSize = w;
				}
				DockItem fit = it;
				hit(x - 3.5f, top - 4f, w + 7f, w + 11f, b -> fit.action().run());
			}
			x += w + DOCK_GAP;
		}

		// The active pill slides beneath the open entry instead of teleporting.
		activeX -= center;
		// The pill snaps onto the first active item it sees, and slides between items after that.
		if (anyActive && !pillSnapped) {
			pillX.snap(activeX);
			pillSize.snap(activeSize);
			pillSnapped = true;
		}
		float pa = pillAlpha.to(anyActive ? 1f : 0f);
		// With no active item, the pill holds its last position and size while pillAlpha fades it
		// out.
		float pcx = center + (anyActive ? pillX.to(activeX) : pillX.get());
		float ps = Math.max(8f, anyActive ? pillSize.to(activeSize) : pillSize.get());
		if (pa > .01f && pillSnapped) {
			Ui.pushAlpha(pa);
			float px = pcx - ps / 2f, py = bottom - ps;
			Ui.shadow(ctx, px, py, ps, ps, ps * .30f, 9, DeckStyle.accent(0f, .5f));
			Ui.rect4(ctx, px, py, ps, ps, ps * .30f, Theme.accent(0f), Theme.accent(.2f), Theme.accent(.4f),
				Theme.accent(.2f));
			Ui.rect(ctx, pcx - 4f, dockY + DOCK_H - 4.2f, 8, 1.6f, .8f, Theme.accent(0f));
			Ui.popAlpha();
		}

		for (int i = 0; i < items.size(); i++) {
			DockItem it = items.get(i);
			if (it == null)
				continue;
			float w = widths[i], cx = cxs[i], top = bottom - w, is = w * .5f;
			boolean over = it == hovered;
			// Icons under the pill blend toward the dark pill text colour, fully at the pill's
			// centre and fading out within 0.55 of the item width.
			float covered = pillSnapped
				? pa * Easing.clamp01(1f - Math.abs(pcx - cx) / (w * .55f)) : 0f;
			int col = over ? 0xFFF3F5F9 : 0xFF7E8696;
			if (!it.isCategory() && it.active()) {
				col = Theme.accent(0f);
				Ui.circle(ctx, cx, dockY + DOCK_H - 3.4f, 1.3f, Theme.accent(0f));
			}
			Ui.icon(ctx, it.icon(), cx - is / 2f, top + (w - is) / 2f, is, Colors.lerp(col, 0xFF071018, covered));
		}

		// The label snaps to the hovered item when fading in from nearly hidden, and glides
		// between items otherwise. It keeps the last text while fading out.
		float tf = tipFade.to(hovered != null ? 1f : 0f);
		if (hovered != null) {
			if (tf < .05f)
				tipX.snap(hovX - center);
			tipText = hovered.label();
			tipX.target(hovX - center);
		}
		if (tf > .01f) {
			float tx = center + tipX.to(tipX.target());
			float tw = Ui.width(Fonts.BOLD, tipText, 6.2f) + 16f;
			float ty = (hovered != null ? hovTop : dockY) - 20f + (1f - tf) * 4f;
			// Clamped so the whole label stays 4 units inside the screen.
			tx = Math.max(tw / 2f + 4f, Math.min(lw - tw / 2f - 4f, tx));
			Ui.pushAlpha(tf);
			DeckStyle.glass(ctx, tx - tw / 2f, ty, tw, 15, 7.5f, .96f, .7f);
			Ui.textCenter(ctx, Fonts.BOLD, tipText, tx, ty + 7.5f, 6.2f, 0xFFF3F5F9);
			Ui.popAlpha();
		}
	}

	// ---- Live playground state ----

	/** The persistent status badge while the live preview is running. */
	private void drawLive(class_332 ctx, float lv) {
		// Draws only while LivePreview has a module. Clicking the badge stops the preview.
		Module m = LivePreview.module();
		if (m == null)
			return;
		Ui.pushAlpha(lv);
		String title = Lang.get("wifi.ui.live.playing") + "  \u00b7  " + m.displayName();
		String hint = Lang.get("wifi.ui.live.back");
		float tw = Math.max(Ui.width(Fonts.BOLD, title, 7f), Ui.width(Fonts.REGULAR, hint, 5.6f));
		float x = 16f, y = 14f, w = tw + 34f, h = 28f;
		Ui.shadow(ctx, x, y, w, h, 10, 14, 0x60000000);
		Ui.gradV(ctx, x, y, w, h, 10, Colors.withAlpha(0x141C27, .88f), Colors.withAlpha(0x0B1018, .92f));
		Ui.stroke(ctx, x, y, w, h, 10, 1, 0x50FF4D5E);
		float pulse = .6f + .4f * sin((float) (Frame.time() * 6.0));
		Ui.circleGlow(ctx, x + 13f, y + h / 2f, 2.4f, 5, Colors.withAlpha(0xFF4D5E, .6f * pulse));
		Ui.circle(ctx, x + 13f, y + h / 2f, 2.6f, 0xFFFF4D5E);
		Ui.text(ctx, Fonts.BOLD, title, x + 23f, y + 12.5f, 7, 0xFFF3F5F9);
		Ui.text(ctx, Fonts.REGULAR, hint, x + 23f, y + 21.5f, 5.6f, 0xFF7E8696);
		hit(x, y, w, h, b -> {
			LivePreview.stop();
			ClickGuiScreen.click(false);
		});
		Ui.popAlpha();
	}

	/**
	 * Appears only after the same tip has been requested for 0.35 s and eases in over the next 0.2
	 * s. It is suppressed while tooltips are off or a row is being dragged.
	 */
	private void drawTooltip(class_332 ctx) {
		String tip = hoverTip;
		if (tip == null || !cfg().tooltips.on() || dragRow != null) {
			hoverTime = 0f;
			return;
		}
		hoverTime += Frame.delta();
		float a = Easing.outCubic((hoverTime - .35f) * 5f);
		if (a <= 0f)
			return;
		// Wrapped to 150 units and placed 10 right and 12 below the pointer, then clamped 4 units
		// inside the screen.
		List<String> lines = Ui.wrap(Fonts.REGULAR, tip, 6.2f, 150f);
		float tw = 0f;
		for (String l : lines)
			tw = Math.max(tw, Ui.width(Fonts.REGULAR, l, 6.2f));
		float bw = tw + 14f, bh = lines.size() * 8.5f + 8f;
		float tx = Math.max(4f, Math.min(mx + 10f, lw - bw - 4f));
		float ty = Math.max(4f, Math.min(my + 12f, lh - bh - 4f));
		Ui.pushAlpha(a);
		DeckStyle.glass(ctx, tx, ty, bw, bh, 6, .97f, .8f);
		for (int i = 0; i < lines.size(); i++)
			Ui.text(ctx, Fonts.REGULAR, lines.get(i), tx + 7f, ty + 10f + i * 8.5f, 6.2f, 0xFFB5BCCA);
		Ui.popAlpha();
	}

	// ---- Actions ----

	private void openConfigs() {
		// Closes the drawer, stops the preview and clears search before the panel opens.
		closeDrawer();
		LivePreview.stop();
		setSearch("");
		searchFocused = false;
		configs.open();
		configsOpen = true;
		ClickGuiScreen.click(true);
	}

	/**
	 * Dropped files go to the profiles panel only while it is open.
	 */
	@Override
	protected void onDropFiles(List<Path> paths) {
		if (configsOpen)
			configs.drop(paths);
	}

	/**
	 * Choosing the current category with no search or favourites active only leaves the profiles
	 * panel. Otherwise it leaves favourites for ALL, clears search, and resets the scroll and
	 * title fade.
	 */
	private void setCategory(Category c) {
		configsOpen = false;
		if (category == c && !searching() && filter != ModuleFilter.FAVORITED)
			return;
		if (filter == ModuleFilter.FAVORITED)
			setFilter(ModuleFilter.ALL);
		category = c;
		lastCategory = c;
		setSearch("");
		searchFocused = false;
		scrollTarget = 0f;
		scroll.snap(0f);
		titleFade.snap(0f);
		ClickGuiScreen.click(true);
	}

	/**
	 * The same value is a no-op apart from closing profiles. A new value is also stored in the
	 * static lastFilter.
	 */
	private void setFilter(ModuleFilter value) {
		configsOpen = false;
		if (filter == value)
			return;
		filter = value;
		lastFilter = value;
		scrollTarget = 0f;
		titleFade.snap(0f);
		ClickGuiScreen.click(true);
	}

	/**
	 * The title fade replays only on entering or leaving search, not on each typed character.
	 */
	private void setSearch(String value) {
		boolean was = searching();
		searchEdit.deselect();
		search = value;
		scrollTarget = 0f;
		if (was != searching())
			// Entering or leaving search replays the title fade.
			titleFade.snap(0f);
	}

	/**
	 * Non-finite input gives 0. Otherwise the value is limited to [0, max].
	 */
	private static float clamp(float v, float max) {
		if (!Float.isFinite(v) || !Float.isFinite(max))
			return 0f;
		return Math.max(0f, Math.min(v, max));
	}

	// ---- Input ----

	@Override
	protected boolean onMouseDown(double mouseX, double mouseY, int button) {
		// Order of priority: closing swallows the click, the gallery takes it, waiting-for-key
		// cancels, profiles, drawn hits from top down, then stopping the live preview, and finally
		// closing the drawer.
		if (closing)
			return true;
		if (OptionGallery.active())
			return OptionGallery.mouseClicked(mouseX, mouseY, button);
		float cx = (float) (mouseX / s), cy = (float) (mouseY / s);
		// A click while waiting for a key cancels binding and does nothing else.
		if (binding != null) {
			binding = null;
			return true;
		}
		if (configsOpen && configs.click(cx, cy, button))
			return true;
		// Hits are recorded in draw order, so a reverse scan lets whatever is
		// drawn on top own overlapping areas.
		clickX = cx;
		clickY = cy;
		// Focus is cleared before the scan. The search field's own hit sets it again.
		searchFocused = false;
		searchEdit.deselect();
		for (int i = hits.size() - 1; i >= 0; i--) {
			Hit h = hits.get(i);
			if (cx >= h.x() && cx < h.x() + h.w() && cy >= h.y() && cy < h.y() + h.h()) {
				h.action().accept(button);
				return true;
			}
		}
		if (LivePreview.active()) {
			LivePreview.stop();
			ClickGuiScreen.click(false);
			return true;
		}
		closeDrawer();
		return true;
	}

	/**
	 * Drags go only to the row that started one, in layout units.
	 */
	@Override
	protected boolean onMouseDrag(double mouseX, double mouseY, int button, double offsetX, double offsetY) {
		if (dragRow != null) {
			dragRow.mouseDragged((float) (mouseX / s), (float) (mouseY / s), false);
			return true;
		}
		return false;
	}

	/**
	 * Release ends the drag and clears dragRow, which lets hover and tooltips work again.
	 */
	@Override
	protected boolean onMouseUp(double mouseX, double mouseY, int button) {
		if (dragRow != null) {
			dragRow.mouseReleased();
			dragRow = null;
			return true;
		}
		return false;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Scroll priority is the gallery, the profiles panel, the drawer list at 28 units per
		// step, the dock (switching categories), and then the grid at 36 units per step.
		if (!Double.isFinite(verticalAmount))
			return true;
		// Scrolling is swallowed while the screen closes.
		if (closing)
			return true;
		if (OptionGallery.active())
			return OptionGallery.mouseScrolled(verticalAmount);
		float cx = (float) (mouseX / s), cy = (float) (mouseY / s);
		if (configsOpen && configs.scroll(cx, cy, verticalAmount))
			return true;
		if (overDrawer(cx, cy)) {
			drawerScrollTarget = clamp(drawerScrollTarget - (float) verticalAmount * 28f, drawerScrollMax);
			return true;
		}
		// The dock area for scrolling is padded 6 units above and below. While searching, the
		// event is swallowed without switching.
		if (Ui.hover(cx, cy, dockLeft, dockTop - 6f, dockRight - dockLeft, DOCK_H + 12f)) {
			if (!searching()) {
				// floorMod wraps at both ends: scrolling down on the last category moves to the
				// first.
				int next = Math.floorMod(category.ordinal() + (verticalAmount < 0 ? 1 : -1),
					Category.values().length);
				setCategory(Category.values()[next]);
			}
			return true;
		}
		// Anywhere else scrolls the module grid.
		scrollTarget = clamp(scrollTarget - (float) verticalAmount * 36f, scrollMax);
		return true;
	}

	@Override
	protected boolean onKey(int key, int scancode, int modifiers) {
		// Key routing mirrors the click order: the gallery, then the profiles panel, then
		// waiting-for-key, then Ctrl F and search editing, then key 256 and the menu key.
		if (OptionGallery.active())
			return OptionGallery.keyPressed(key, ctrl(modifiers));
		if (configsOpen) {
			// In the profiles panel, key 256 first cancels a pending create, and otherwise leaves
			// the panel.
			if (key == 256) {
				if (configs.cancelCreate())
					return true;
				configsOpen = false;
				return true;
			}
			// Ctrl F escapes the profiles panel straight into search.
			if (ctrl(modifiers) && key == 70) {
				configsOpen = false;
				searchFocused = true;
				return true;
			}
			// The menu key closes the screen from the profiles panel unless the panel is editing
			// text.
			if (!configs.editing() && ClickGuiModule.matchesKey(key, scancode)) {
				method_25419();
				return true;
			}
			return configs.key(key, ctrl(modifiers));
		}
		// While waiting for a key, key 256 cancels, keys 259 and 261 clear the binding to -1, and
		// any other key is bound.
		if (binding != null) {
			if (key == 256)
				binding = null;
			else if (key == 259 || key == 261) {
				binding.setKey(-1);
				binding = null;
			} else {
				binding.setKey(key);
				binding = null;
				ClickGuiScreen.click(true);
			}
			return true;
		}
		// Ctrl F reaches search from anywhere in the deck.
		if (ctrl(modifiers) && key == 70) {
			searchFocused = true;
			return true;
		}
		if (searchFocused) {
			// The text editor gets the key first. Only keys it does not handle reach the checks
			// below.
			if (searchEdit.handle(key, ctrl(modifiers), search, this::setSearch))
				return true;
			// Key 256 in search first clears the query, and unfocuses only once the query is
			// already empty.
			if (key == 256) {
				if (!search.isEmpty())
					setSearch("");
				else
					searchFocused = false;
				return true;
			}
			// Keys 257 and 335 open the first result, unless it is already open; this avoids the
			// toggle-closed behaviour of openDrawer.
			if (key == 257 || key == 335) {
				List<Module> mods = visibleModules();
				if (!mods.isEmpty() && drawer != mods.get(0))
					openDrawer(mods.get(0));
				return true;
			}
		}
		// Key 256 undoes one layer per press: the live preview, then the search, then the drawer,
		// and finally the screen.
		if (key == 256) {
			if (LivePreview.active())
				LivePreview.stop();
			else if (!search.isEmpty())
				setSearch("");
			else if (drawer != null)
				closeDrawer();
			else
				method_25419();
			return true;
		}
		// The menu key closes the screen unless search has focus.
		if (ClickGuiModule.matchesKey(key, scancode) && !searchFocused) {
			method_25419();
			return true;
		}
		return false;
	}

	@Override
	protected boolean onChar(String text) {
		// Characters go to the profiles panel before any other check. While waiting for a key or
		// closing, they are swallowed.
		if (configsOpen)
			return configs.type(text);
		if (binding != null || closing)
			return true;
		// Drop characters left over from the key that opened the screen.
		if (System.nanoTime() - openedNanos < OPEN_CHAR_GRACE_NANOS)
			return true;
		// Characters arriving within 150 ms of construction are dropped before any further
		// routing.
		if (OptionGallery.active())
			return OptionGallery.charTyped(text);
		String input = text;
		// Blank input starts search only when search already has focus, so a stray space does not
		// start a search.
		if (input == null || input.isEmpty() || !searchFocused && input.isBlank())
			return false;
		// Typing anywhere focuses the search and appends at the caret.
		searchFocused = true;
		searchEdit.insert(search, input, this::setSearch);
		return true;
	}

	// ---- Open / close ----

	@Override
	public void method_25419() {
		// The first call starts the close animation; the next one closes at once.
		LivePreview.stop();
		// The preview, gallery and card subjects are stopped on every call. Only the first call
		// saves and starts the fade; the draw pass closes once the fade is nearly done, and a
		// second call closes immediately.
		OptionGallery.close();
		Stage.releaseCard();
		if (!closing) {
			closing = true;
			searchFocused = false;
			binding = null;
			Wifi.saveNow();
			return;
		}
		closeNow();
	}

	/**
	 * Passing null replaces this screen with none.
	 */
	private void closeNow() {
		if (field_22787 != null)
			field_22787.method_1507(null);
	}

	@Override
	public void method_25432() {
		// Same cleanup and save as a close request, also run when the screen is removed without
		// going through it.
		LivePreview.stop();
		OptionGallery.close();
		Stage.releaseCard();
		Wifi.saveNow();
		super.method_25432();
	}
}
