/*
 * Draws and drives the configuration window: a top bar with category tabs, search and two buttons,
 * a sidebar of filtered modules, and a content panel with a banner, a header and two columns of
 * setting cards. Each frame, method_25394 derives a scale and origin from the real window size and
 * draws everything in a fixed 560x312 space under a transform. The input handlers undo that origin
 * and scale with localX and localY, so hit tests use the drawing coordinates. The category, filter
 * and search fields feed visibleModules, and select or setSearch rebuild the cached setting groups
 * that drawCards lays out. Closing sets a flag, and the screen is only replaced once the exit
 * animation has run out.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.compat.CompatScreen;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.setting.Setting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Keys;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.core.util.Sounds;
import com.lannevex.wifiVisuals.client.core.util.Spring;
import com.lannevex.wifiVisuals.client.gui.preview.LivePreview;
import com.lannevex.wifiVisuals.client.gui.preview.Previews;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

/**
 * The full-screen configuration UI.
 *
 * The whole window is drawn inside a fixed 560x312 space; a transform maps it onto the real screen so
 * it can be scaled and centered.
 */
@Environment(EnvType.CLIENT)
public class ClickGuiScreen extends CompatScreen {

	// Window
	private static final float W = 560, H = 312, RADIUS = 12;

	/**
	 * When configsOpen is set, the profiles panel replaces the sidebar and content below the top
	 * bar, and clicks, wheel, keys, typed text and dropped files go to it instead.
	 */
	private final ConfigProfilesPanel configs = new ConfigProfilesPanel();
	private boolean configsOpen;

	private static final float TOP = 36;      // top bar height
	private static final float SIDE = 158;    // sidebar right edge x
	private static final float BANNER = 94;   // top-of-content banner height
	/**
	 * Fraction of the screen width the window aims for at a scale setting of 1, before the fit
	 * clamp. On a 1920x1080 screen that gives 1*0.58*1920/560 ≈ 1.99, which is under the fit limit
	 * of about 3.4.
	 */
	private static final float SCREEN_SHARE = 0.58f;

	// Sidebar
	private static final float ROW_H = 17;
	/**
	 * Filter buttons start at x=7 and are spaced FILTER_W apart on this row; drawSidebar and
	 * onMouseDown both use these values, so change them together.
	 */
	private static final float FILTER_Y = 41;
	private static final float FILTER_H = 15;
	private static final float FILTER_W = 48;
	/**
	 * After the favorite star is placed, the keybind label in a sidebar row is right-aligned to
	 * FAVORITE_X - 3 (x=111).
	 */
	private static final float FAVORITE_X = 114;

	// Content
	private static final float PX = 174;      // cards x
	/**
	 * PX + PW = 544 is the right edge that the header switch, the preview label and the
	 * description wrap all align to.
	 */
	private static final float PW = 370;
	private static final float CARD_GAP = 8;
	private static final float CARD_PAD = 9;
	private static final float CARD_HEAD = 18;
	private static final float SEARCH_W = 104, SEARCH_H = 16;

	// Top bar wordmark: letter-spaced caps.
	private static final float WORDMARK = 7.4f, WORDMARK_TRACK = 2.1f;

	/**
	 * Static, so reopening the screen restores the last category and module; select keeps
	 * lastSelected current.
	 */
	private static Category lastCategory = Category.AMBIENCE;
	private static Module lastSelected;

	private Category category = lastCategory;
	private ModuleFilter filter = ModuleFilter.ALL;
	/**
	 * Can be null; drawContent then shows a "pick a module" placeholder and input skips the header
	 * and card checks.
	 */
	private Module selected;
	private String search = "";
	private final SearchEdit searchEdit = new SearchEdit();
	private boolean searchFocused;
	/**
	 * Module whose hotkey is being captured. While it is non-null, onKey and onChar swallow input
	 * and the next click cancels the capture. bindingFromHeader records whether the header keycap
	 * or the sidebar row shows the "..." marker.
	 */
	private Module binding;
	private boolean bindingFromHeader;

	// Animated open/close: content scales up out of the centre while the scrim eases in.
	private final Anim open = new Anim(0f, 9f);
	/**
	 * Set by the first method_25419 call; render then eases open toward 0 and calls closeNow when
	 * it drops below 0.02.
	 */
	private boolean closing;

	// Springs slide the tab underline between categories.
	private final Spring tabX = new Spring(0f, 320f, 26f);
	private final Spring tabW = new Spring(0f, 320f, 26f);
	/**
	 * Lets the first drawTopBar snap both springs to the active tab, so the underline does not
	 * slide in from x=0.
	 */
	private boolean tabSnapped;
	private final Anim tabLine = new Anim(1f, 12f); // dissolves while the configs or search view covers the nav
	/**
	 * Entries are created lazily the first time each tab is drawn.
	 */
	private final Map<Category, Anim> tabHover = new EnumMap<>(Category.class);

	// Module list scrolling: smooth offset toward a target, clamped per-frame.
	private final Anim listScroll = new Anim(0f, 16f);
	/**
	 * Target that the list scroll eases toward. drawSidebar recomputes listMaxScroll every frame
	 * from the current row count, and the wheel handler clamps against the value from the last
	 * frame.
	 */
	private float listScrollTarget;
	private float listMaxScroll;

	// Setting-card scrolling: smooth offset toward a target, clamped per-frame.
	private final Anim cardScroll = new Anim(0f, 16f);
	/**
	 * Same scheme as the list scroll; select resets both the target and the animated value to 0.
	 */
	private float cardScrollTarget;
	private float cardMaxScroll;

	// Panel content fades in when the selected module changes.
	private final Anim contentFade = new Anim(0f, 9f);

	/**
	 * Eases the search field fill, outline and icon between the idle and focused colours.
	 */
	private final Anim searchFocus = new Anim(0f, 14f);

	/**
	 * Drives the header switch knob. select snaps it to the new module's state, so switching
	 * modules does not animate the knob.
	 */
	private final Anim headSwitch = new Anim(0f, 16f);

	private final Anim headHover = new Anim(14f);
	private final Anim editorHover = new Anim(14f);

	/**
	 * Per-module sidebar animations. The toggle animation starts at the module's current state, so
	 * a row does not animate on its first draw.
	 */
	@Environment(EnvType.CLIENT)
	private static final class RowAnim {
		final Anim hover = new Anim(14f);
		final Anim toggle;
		final Anim select = new Anim(12f);

		RowAnim(boolean on) {
			toggle = new Anim(on ? 1f : 0f, 14f);
		}
	}

	/**
	 * Keyed by module and filled lazily by drawSideRow.
	 */
	private final Map<Module, RowAnim> rowAnims = new HashMap<>();

	// Card layout cache
	@Environment(EnvType.CLIENT)
	private static final class Group {
		final String title;
		final List<SettingRow> rows = new ArrayList<>();
		int column;
		float x, y, w, h;

		Group(String title) {
			this.title = title;
		}

		/**
		 * True if at least one row is visible; a section whose rows are all hidden drops out of
		 * the layout.
		 */
		boolean visible() {
			for (SettingRow r : rows) if (r.visible()) return true;
			return false;
		}

		/**
		 * Header plus each visible row, with non-finite row heights counted as 16, plus a bottom
		 * pad of CARD_PAD - 3. For example, visible rows of 16 and 20 give 18 + 16 + 20 + 9 - 3 =
		 * 60.
		 */
		float height(float inner) {
			float h = CARD_HEAD;
			for (SettingRow r : rows) {
				if (!r.visible()) continue;
				float rh = r.height(inner);
				h += Float.isFinite(rh) ? rh : 16f;
			}
			return h + CARD_PAD - 3f;
		}
	}

	private final List<Group> groups = new ArrayList<>();
	/**
	 * Set when a clicked row reports isDragging. While set, it receives drag events, it suppresses
	 * hover in the list and cards, and it hides tooltips until the mouse is released.
	 */
	private SettingRow dragRow;
	private float listTime;                  // drives the stagger-in of sidebar rows
	private float hoverTime;                 // how long the cursor has rested on the current tooltip target
	/**
	 * Any hovered element may write this during drawing, so the last writer in the frame wins;
	 * drawTooltip reads it and clears it at the end of the frame.
	 */
	private String hoverTip;                 // tooltip armed this frame

	/**
	 * Compared in onChar. Characters that arrive within 150 ms of construction are dropped so that
	 * the key which opened the screen does not land in the search field.
	 */
	private final long openedNanos = System.nanoTime();
	private static final long OPEN_CHAR_GRACE_NANOS = 150_000_000L;

	/**
	 * The restored lastSelected may no longer be visible; method_25426 checks that and picks the
	 * first visible module instead.
	 */
	public ClickGuiScreen() {
		super(class_2561.method_43470("wifi Visuals"));
		selected = lastSelected;
	}

	private ClickGuiModule cfg() {
		return Wifi.modules().get(ClickGuiModule.class);
	}

	@Override
	protected void method_25426() {
		// select returns early when the module is unchanged, so a still-visible selection needs an
		// explicit rebuildGroups here to fill the card cache.
		List<Module> list = visibleModules();
		if (!list.contains(selected)) {
			if (!list.isEmpty()) select(list.get(0));
		} else rebuildGroups();
	}

	@Override
	public boolean method_25421() {
		return false; // the world keeps animating behind the panel
	}

	@Override
	public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
		ClickGuiModule c = cfg();
		// With the dim option on, the gradient alpha follows the eased open progress, so the
		// backdrop fades in and out together with the window.
		if (LivePreview.active()) return; // live preview draws over a clear world
		if (c.blur.on() && field_22787 != null && field_22787.field_1687 != null) blur(ctx, delta);
		if (c.dim.on()) {
			float a = Easing.outCubic(open.get());
			Ui.gradV(ctx, 0, 0, field_22789, field_22790, 0, Colors.withAlpha(0x06060A, 0.42f * a), Colors.withAlpha(0x030306, 0.66f * a));
		}
	}

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		// The real cursor position is kept for the option gallery. While the gallery is active the
		// window sees the mouse far off-screen, so nothing under the gallery lights up.
		int galleryX = mouseX;
		int galleryY = mouseY;
		if (OptionGallery.active()) mouseX = mouseY = -10_000;
		backdrop(ctx, mouseX, mouseY, delta);
		Ui.resetState();

		ClickGuiModule c = cfg();
		if (c.style.is("deck")) { // the deck style uses its own screen
			if (field_22787 != null) field_22787.method_1507(new DeckScreen());
			return;
		}

		// The open and close speed scales with the animSpeed setting; at 1 it is 9.
		float speed = c.animSpeed.f();
		open.setSpeed(9f * speed);
		float p = open.to(closing ? 0f : 1f);
		if (closing && p < 0.02f) { closeNow(); return; } // drawn out — actually leave
		// The largest scale that keeps an 8-pixel margin on every side; it caps the size the scale
		// setting asks for, and 0.35 is the floor.
		float fit = Math.min((field_22789 - 16f) / W, (field_22790 - 16f) / H);
		scale = Math.max(0.35f, Math.min(c.scale.f() * SCREEN_SHARE * field_22789 / W, fit));
		// Closing shrinks slightly instead of popping back.
		float eased = Easing.outCubic(p);
		// Opening grows from 95.5% with an outBack overshoot. Closing shrinks from 100% only to
		// 97%, while the alpha does most of the fading.
		float pop = closing ? 0.97f + 0.03f * eased : 0.955f + 0.045f * Easing.outBack(p);
		// originX and originY are stored for localX and localY. The vertical origin starts 8 units
		// low and settles to centre as the eased value reaches 1.
		originX = (field_22789 - W * scale) / 2f;
		originY = (field_22790 - H * scale) / 2f + (1f - eased) * 8f; // rises while settling
		float mx = (mouseX - originX) / scale;
		float my = (mouseY - originY) / scale;
		// During live preview only the status pill is drawn, in real screen coordinates, so the
		// world stays unobscured.
		if (LivePreview.active()) {
			LivePreview.frame(0.5f);
			drawLive(ctx);
			return;
		}

		// Translating to the window centre, scaling, then translating back by half the window
		// makes the pop scale grow about the window centre rather than its corner.
		Ui.push(ctx);
		Ui.translate(ctx, field_22789 / 2f, originY + H * scale / 2f);
		Ui.scale(ctx, scale * pop, scale * pop);
		Ui.translate(ctx, -W / 2, -H / 2);
		Ui.pushAlpha(eased);

		drawWindow(ctx);
		drawTopBar(ctx, mx, my);
		// The profiles panel uses the full width below the top bar, from (14, 46) to 14 units from
		// each edge.
		if (configsOpen) {
			configs.draw(ctx, 14, 46, W - 28, H - 56, mx, my, false);
		} else {
			drawSidebar(ctx, mx, my);
			drawContent(ctx, mx, my);
		}
		// Drawn last so it sits above everything, after the earlier draws have armed hoverTip.
		drawTooltip(ctx, mx, my);

		Ui.popAlpha();
		Ui.pop(ctx);
		// Drawn after the transform is popped, in real screen coordinates, using the unmodified
		// cursor position.
		OptionGallery.render(ctx, field_22789, field_22790, galleryX, galleryY);
	}

	// Window

	private void drawWindow(class_332 ctx) {
		// A long, low shadow under the panel.
		Ui.shadow(ctx, 0, 12, W, H, RADIUS, 34, 0xB4000000);
		// Body: slightly lighter at the top.
		Ui.gradV(ctx, 0, 0, W, H, RADIUS, 0xF70E0E13, 0xFA0A0A0E);
		// Soft light bloom along the top edge.
		Ui.shadow(ctx, SIDE + 60, -30, 282, TOP + 4, 20, TOP + 24, 0x0AC9C6FF);
		// One-pixel outline. The two gradients below it run from transparent at each corner to a
		// faint white at the middle of the top edge.
		Ui.stroke(ctx, 0, 0, W, H, RADIUS, 1, 0x17FFFFFF);
		// Edge highlights that fade toward the corners.
		Ui.gradH(ctx, RADIUS, 0, W / 2 - RADIUS, 1, 0.5f, 0xFFFFFF, 0x14FFFFFF);
		Ui.gradH(ctx, W / 2, 0, W / 2 - RADIUS, 1, 0.5f,
				0x14FFFFFF, 0xFFFFFF);
		// Top bar and sidebar dividers.
		Ui.rect(ctx, 1, TOP, W - 2, 1, 0, 0x0CFFFFFF);
		// The sidebar divider is hidden while the profiles panel spans the full width.
		if (!configsOpen) Ui.rect(ctx, SIDE, TOP + 1, 1, H - TOP - 2, 0, 0x0CFFFFFF);
	}

	// Top bar (clickable tabs + search)

	private float tabsStart() {
		// Left margin of 18, plus the letter-spaced wordmark width, plus a gap of 30 before the
		// first tab.
		return 18 + MenuStyle.capsWidth(Fonts.DISPLAY, "wifi", WORDMARK, WORDMARK_TRACK) + 30;
	}

	/**
	 * The top-bar controls are laid out right to left: the editor button at x=500, profiles at
	 * 475, and the search field ending 8 units before profiles (starting at x=363).
	 */
	private float searchX() {
		return profilesX() - 8 - SEARCH_W;
	}

	private float editorX() {
		return W - 60;
	}

	private float profilesX() {
		return editorX() - 25;
	}

	/** Category tabs spread over the space left of the search field; returns {x, width} per tab. */
	private float[][] tabLayout() {
		Category[] cats = Category.values();
		float[][] out = new float[cats.length][2];
		float total = 0;
		for (int i = 0; i < cats.length; i++) {
			// Each tab is 13 units for the icon and its gap, plus the label width at 6.8.
			out[i][1] = 13 + Ui.width(Fonts.REGULAR, cats[i].displayName(), 6.8f);
			total += out[i][1];
		}
		float room = searchX() - 14 - tabsStart();
		// Leftover room is shared between the tabs and clamped to 8..19. For example, 200 units of
		// room, 150 of tabs and four tabs give a gap of 50/3 ≈ 16.7.
		float gap = Math.max(8, Math.min(19, (room - total) / Math.max(1, cats.length - 1)));
		float x = tabsStart();
		for (float[] t : out) {
			t[0] = x;
			x += t[1] + gap;
		}
		return out;
	}

	private void drawTopBar(class_332 ctx, float mx, float my) {
		float cy = 18;

		// Wordmark — tight, letter-spaced caps.
		MenuStyle.caps(ctx, Fonts.DISPLAY, "wifi", 18, cy, WORDMARK, WORDMARK_TRACK, MenuStyle.windowAccent());

		Category[] cats = Category.values();
		float[][] tabs = tabLayout();
		for (int i = 0; i < cats.length; i++) {
			Category c = cats[i];
			float tx = tabs[i][0], tw = tabs[i][1];
			// A tab reads as active only while neither the profiles panel nor a search covers the
			// category view.
			boolean active = !configsOpen && search.isEmpty() && c == category;
			boolean hv = Ui.hover(mx, my, tx - 5, 6, tw + 10, 24);
			// The hover animation runs only on inactive tabs, so the active tab keeps its bright
			// colour.
			float h = tabHover.computeIfAbsent(c, k -> new Anim(14f)).to(hv && !active ? 1f : 0f);
			int col = active ? 0xFFF1F0F8 : Colors.lerp(0xFF706F84, 0xFFA3A2B6, h);
			Ui.icon(ctx, c.icon, tx, cy - 4, 8, col);
			Ui.textMid(ctx, Fonts.REGULAR, c.displayName(), tx + 13, cy, 6.8f, col);
		}

		// One spring-animated underline tracks the active tab across categories.
		int ai = category.ordinal();
		// The underline is 62% of the tab width and centred. A 60-wide tab gets a 37.2-wide line
		// starting 11.4 in.
		float lineW = tabs[ai][1] * 0.62f;
		float lineX = tabs[ai][0] + (tabs[ai][1] - lineW) / 2;
		if (!tabSnapped) {
			tabX.snap(lineX);
			tabW.snap(lineW);
			tabSnapped = true;
		}
		float lx = tabX.to(lineX), lw = tabW.to(lineW);
		// Fades out while the profiles panel is open or a search is typed, because no tab is
		// active then.
		float la = tabLine.to(!configsOpen && search.isEmpty() ? 1f : 0f);
		if (la > 0.01f) {
			Ui.pushAlpha(la);
			Ui.shadow(ctx, lx, 32.6f, lw, 1.4f, 0.7f, 5, 0x55BDBAFF);
			Ui.rect(ctx, lx, 32.6f, lw, 1.4f, 0.7f, 0xFFEDECFF);
			Ui.popAlpha();
		}

		// Search field; the fill and outline brighten while it has focus.
		float sx = searchX(), sy = cy - SEARCH_H / 2;
		float f = searchFocus.to(searchFocused ? 1f : 0f);
		Ui.rect(ctx, sx, sy, SEARCH_W, SEARCH_H, 5.5f, Colors.lerp(0x0BFFFFFF, 0x13FFFFFF, f));
		Ui.stroke(ctx, sx, sy, SEARCH_W, SEARCH_H, 5.5f, 1,
				Colors.lerp(0x08FFFFFF, Colors.withAlpha(MenuStyle.windowAccent(), 0.35f), f));
		Ui.icon(ctx, "search", sx + 6.5f, cy - 3.5f, 7, Colors.lerp(0xFF706F84, MenuStyle.windowAccent(), f));
		if (search.isEmpty()) {
			// When unfocused, room for the "Ctrl F" hint is taken off the 80-unit placeholder
			// width.
			float hint = searchFocused ? 0 : Ui.width(Fonts.BOLD, "Ctrl F", 5f) + 8;
			String ph = Ui.ellipsize(Fonts.REGULAR, Lang.get("wifi.ui.search"), 6.4f, 80 - hint);
			Ui.textMid(ctx, Fonts.REGULAR, ph, sx + 18, cy, 6.4f, 0xFF706F84);
			if (!searchFocused) Ui.textRight(ctx, Fonts.BOLD, "Ctrl F", sx + SEARCH_W - 6, cy, 5f, 0xFF4F4E60);
		} else {
			// Ellipsized to SEARCH_W - 32 = 72, leaving room for the icon on the left and the
			// clear button on the right.
			String shown = Ui.ellipsize(Fonts.REGULAR, search, 6.6f, SEARCH_W - 32);
			searchEdit.highlight(ctx, shown, sx + 18, cy, 6.6f);
			float tw = Ui.textMid(ctx, Fonts.REGULAR, shown, sx + 18, cy, 6.6f, 0xFFF1F0F8);
			// The caret blinks on for 0.55 s of each second and is hidden while a selection is
			// highlighted.
			if (searchFocused && !searchEdit.selected() && (Frame.time() % 1.0) < 0.55)
				Ui.rect(ctx, sx + 19 + tw, cy - 4, 0.8f, 8, 0, MenuStyle.windowAccent());
			// Same 14-wide strip that onMouseDown treats as the clear button.
			boolean hc = Ui.hover(mx, my, sx + SEARCH_W - 14, sy, 14, SEARCH_H);
			Ui.icon(ctx, "close", sx + SEARCH_W - 11, cy - 2.5f, 5, hc ? 0xFFF1F0F8 : 0xFF706F84);
		}
		// Blinking caret while focused.
		if (searchFocused && search.isEmpty() && (Frame.time() % 1.0) < 0.55)
			Ui.rect(ctx, sx + 18, cy - 4, 0.8f, 8, 0, MenuStyle.windowAccent());

		// HUD editor and profile buttons beside the search field.
		float ex = editorX(), ey = cy - 10;
		// Hover rectangles here match the ones onMouseDown tests for the editor and profiles
		// buttons.
		boolean he = Ui.hover(mx, my, ex, ey, 20, 20);
		float eh = editorHover.to(he ? 1f : 0f);
		Ui.rect(ctx, ex, ey, 20, 20, 6, Colors.lerp(0x0BFFFFFF, 0x13FFFFFF, eh));
		Ui.icon(ctx, "layers", ex + 6, ey + 6, 8, Colors.lerp(0xFF706F84, 0xFFF1F0F8, eh));
		if (he) hoverTip = Lang.get("wifi.ui.hud_editor");
		float cx = profilesX();
		boolean hc = Ui.hover(mx, my, cx, ey, 20, 20);
		Ui.rect(ctx, cx, ey, 20, 20, 6,
				configsOpen ? Colors.withAlpha(MenuStyle.windowAccent(), 0.21f) : hc ? 0x13FFFFFF : 0x0BFFFFFF);
		Ui.icon(ctx, "list", cx + 6, ey + 6, 8,
				configsOpen ? MenuStyle.windowAccent() : hc ? 0xFFF1F0F8 : 0xFF706F84);
		if (hc) hoverTip = Lang.get("wifi.ui.profiles");

		// Logo glyph on the far right.
		float lx2 = W - 30;
		Ui.iconGlow(ctx, "logo", lx2, cy - 7, 14, MenuStyle.windowAccent(), 0x55BDBAFF);
	}

	// Sidebar: filter row and module list.

	private List<Module> visibleModules() {
		// The query is lowercased with Locale.ROOT. Without a search and outside the favorites
		// filter, only the current category is listed; otherwise every module is searched, so
		// results and favorites span all categories.
		List<Module> out = new ArrayList<>();
		String q = search.toLowerCase(Locale.ROOT);
		List<Module> source = search.isEmpty() && filter != ModuleFilter.FAVORITED
				? Wifi.modules().in(category) : Wifi.modules().all();
		for (Module m : source)
			if (filter.accepts(m) && (q.isEmpty() || matches(m, q))) out.add(m);
		return out;
	}

	/**
	 * Matches the name, the id with underscores turned into spaces, the description, or the name
	 * of any setting. The id is not lowercased before the comparison.
	 */
	private static boolean matches(Module m, String q) {
		if (m.displayName().toLowerCase(Locale.ROOT).contains(q)) return true;
		if (m.id.replace('_', ' ').contains(q)) return true;
		if (m.description().toLowerCase(Locale.ROOT).contains(q)) return true;
		for (Setting<?> s : m.settings())
			if (s.displayName().toLowerCase(Locale.ROOT).contains(q)) return true;
		return false;
	}

	/**
	 * 41 + 15 + 7 = 63, the first module row just below the filter buttons.
	 */
	private float listTop() { return FILTER_Y + FILTER_H + 7; }

	private void drawSidebar(class_332 ctx, float mx, float my) {
		List<Module> mods = visibleModules();
		float top = listTop(), bottom = H - 8;

		for (ModuleFilter candidate : ModuleFilter.values()) {
			// Buttons are drawn 2 units narrower than their spacing, which leaves a gap between
			// them.
			float x = 7 + candidate.ordinal() * FILTER_W;
			boolean active = candidate == filter;
			boolean hovered = Ui.hover(mx, my, x, FILTER_Y, FILTER_W - 2, FILTER_H);
			Ui.rect(ctx, x, FILTER_Y, FILTER_W - 2, FILTER_H, 4,
					active ? Colors.withAlpha(Theme.accent(0), 0.22f) : hovered ? 0x13FFFFFF : 0x0BFFFFFF);
			String label = Ui.ellipsize(Fonts.BOLD, candidate.label(), 5.5f, FILTER_W - 5);
			Ui.textCenter(ctx, Fonts.BOLD, label, x + (FILTER_W - 2) / 2f, FILTER_Y + FILTER_H / 2f,
					5.5f, active ? Theme.accent(0) : hovered ? 0xFFF1F0F8 : 0xFFA3A2B6);
		}

		float viewH = bottom - top;
		float contentH = mods.size() * ROW_H;
		// Re-clamped every frame because filtering or searching can shorten the list below the
		// current offset; a non-finite animated value is snapped back to the target.
		listMaxScroll = Math.max(0, contentH - viewH);
		listScrollTarget = clampScroll(listScrollTarget, listMaxScroll);
		if (!Float.isFinite(listScroll.get())) listScroll.snap(listScrollTarget);
		float scroll = listScroll.to(listScrollTarget);

		// Advances with animSpeed; setSearch resets it to 0 so the rows stagger in again.
		listTime += Frame.delta() * cfg().animSpeed.f();
		Ui.pushScissor(ctx, 1, top - 2, SIDE - 2, viewH + 2);
		// Hover is only allowed inside the list viewport and while no setting row is being
		// dragged.
		boolean inView = Ui.hover(mx, my, 0, top, SIDE, viewH) && dragRow == null;
		for (int i = 0; i < mods.size(); i++) {
			float ry = top + i * ROW_H - scroll;
			// Rows fully outside the viewport are skipped before any drawing.
			if (ry > bottom || ry + ROW_H < top) continue;
			// Row i starts entering at listTime = 0.03*i, and its eased input reaches 1 0.2 s
			// later; for example, row 10 starts at 0.3 s. Rows that have not started are skipped.
			float enter = Easing.outCubic((listTime - i * 0.03f) * 5f);
			if (enter <= 0.001f) continue;
			Module mod = mods.get(i);
			Ui.pushAlpha(enter);
			Ui.push(ctx);
			// Each row slides in from 8 units to the left while it fades in.
			Ui.translate(ctx, (1f - enter) * -8f, 0);
			drawSideRow(ctx, mod, ry, mx, inView && Ui.hover(mx, my, 6, ry, SIDE - 12, ROW_H - 1));
			Ui.pop(ctx);
			Ui.popAlpha();
		}
		Ui.popScissor(ctx);
		if (mods.isEmpty()) {
			Ui.icon(ctx, "search", SIDE / 2f - 8, top + 40, 16, 0xFF4F4E60);
			// An empty favorites list without a search gets its own message; any other empty list
			// reads as no results.
			String key = filter == ModuleFilter.FAVORITED && search.isEmpty()
					? "wifi.ui.no_favorites" : "wifi.ui.no_results";
			Ui.textCenter(ctx, Fonts.REGULAR, Lang.get(key), SIDE / 2f, top + 68, 6.6f, 0xFF706F84);
		}
		// Edge fades appear only when content is hidden above (offset over 1) or below the
		// viewport.
		if (scroll > 1f) Ui.gradV(ctx, 1, top - 2, SIDE - 2, 10, 0, 0xF00D0D12, 0x0D0D12);
		if (contentH - scroll > viewH + 1f) Ui.gradV(ctx, 1, bottom - 12, SIDE - 2, 12, 0, 0x0A0A0E, 0xF50A0A0E);
	}

	private void drawSideRow(class_332 ctx, Module mod, float ry, float mx, boolean hovered) {
		// Created on the first draw of a module, seeded with its current enabled state.
		RowAnim ra = rowAnims.computeIfAbsent(mod, k -> new RowAnim(k.isEnabled()));
		boolean on = mod.isEnabled();
		float hv = ra.hover.to(hovered ? 1f : 0f);
		float tg = ra.toggle.to(on ? 1f : 0f);
		float sl = ra.select.to(mod == selected ? 1f : 0f);
		float rx = 6, rw = SIDE - 12, rh = ROW_H - 1, cy = ry + rh / 2;

		if (sl > 0.01f) Ui.rect(ctx, rx, ry, rw, rh, 5, Colors.withAlpha(0xFFFFFF, 0.055f * sl));
		if (hv > 0.01f) Ui.rect(ctx, rx, ry, rw, rh, 5, Colors.withAlpha(0xFFFFFF, 0.03f * hv));
		// A thin accent bar at the left edge marks enabled modules; modules that are always on get
		// no bar.
		if (tg > 0.01f && !mod.isAlwaysOn()) {
			Ui.rect(ctx, 2.4f, cy - 3.6f, 1.6f, 7.2f, 0.8f, Colors.withAlpha(MenuStyle.windowAccent(), tg));
			Ui.shadow(ctx, 2.4f, cy - 3.6f, 1.6f, 7.2f, 0.8f, 4, Colors.withAlpha(MenuStyle.windowAccent(), 0.35f * tg));
		}

		// Always-on modules keep a fixed brightness of 0.75. Other modules brighten with their
		// enabled state, or with up to 0.55 of hover.
		float lit = mod.isAlwaysOn() ? 0.75f : Math.max(tg, hv * 0.55f);
		Ui.icon(ctx, mod.icon, rx + 6, cy - 4, 8, Colors.lerp(0xFF57566B, 0xFFE6E5F4, lit));

		float right = rx + rw - 3;
		float nameMax = rw - 46;
		if (!mod.isAlwaysOn()) {
			MenuStyle.toggle(ctx, right - 16, cy - 4, 16, 8, tg, hv * 0.6f);
			right -= 21;
		} else {
			Ui.icon(ctx, "gear", right - 7, cy - 3.5f, 7, 0xFF4F4E60);
			right -= 12;
		}
		// Favorite star beside the module name.
		boolean favoriteHover = hovered && mx >= rx + 106 && mx < rx + 118;
		Ui.icon(ctx, "star", rx + 108, cy - 3.5f, 7,
				mod.isFavorite() ? Theme.accent(0) : favoriteHover ? 0xFFF1F0F8 : 0xFF4F4E60);
		// Overrides the right edge set above, so the key label always ends just left of the star.
		right = FAVORITE_X - 3;
		nameMax -= 15;

		// The "..." marker appears here only when the capture was started from this row with the
		// middle button.
		boolean bindingThis = binding == mod && !bindingFromHeader;
		if (bindingThis) {
			float bw = MenuStyle.caps(ctx, "...", right - MenuStyle.capsWidth("...", 4.6f, 0.6f), cy, 4.6f, 0.6f, MenuStyle.windowAccent());
			nameMax -= bw;
		} else if (mod.key() > 0 && !mod.isAlwaysOn()) {
			String key = Keys.name(mod.key());
			float kw = MenuStyle.capsWidth(key, 4.4f, 0.5f);
			MenuStyle.caps(ctx, key, right - kw, cy, 4.4f, 0.5f, 0xFF706F84);
			nameMax -= kw + 4;
		}
		// The name keeps at least 20 units even when the key label leaves less.
		Ui.textMid(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, mod.displayName(), 6.8f, Math.max(20, nameMax)),
				rx + 19, cy, 6.8f, Colors.lerp(0xFF6F6E82, 0xFFF1F0F8, lit));
	}

	// Content panel

	private void drawContent(class_332 ctx, float mx, float my) {
		// Without a selection, an icon and a hint are centred in the content area and nothing else
		// is drawn.
		if (selected == null) {
			Ui.icon(ctx, "info", (SIDE + W) / 2 - 9, H / 2f - 10, 18, 0xFF4F4E60);
			Ui.textCenter(ctx, Fonts.REGULAR, Lang.get("wifi.ui.pick_module"), (SIDE + W) / 2, H / 2f + 22, 6.8f, 0xFF706F84);
			return;
		}
		Module mod = selected;
		// The fade restarts from 0 on each select, and the panel rises 6 units while fading in.
		float fade = Easing.outCubic(contentFade.to(1f));
		Ui.pushAlpha(fade);
		Ui.push(ctx);
		Ui.translate(ctx, 0, (1f - fade) * 6f);
		drawBanner(ctx, mod);

		// Entity modules get a button that opens the 3D player preview.
		if (mod.category == Category.ENTITY) {
			// This rectangle is hit-tested again in onMouseDown to open the player preview.
			PlayerPreviewScreen.entry(ctx, 450, 40, 94, 15,
					Ui.hover(mx, my, 450, 40, 94, 15));
		} else { // A quiet "preview" label in the banner corner.
			String pv = Lang.get("wifi.ui.preview");
			// The label is right-aligned to the content edge, with a small dot to its left.
			float pvx = PX + PW - MenuStyle.capsWidth(pv, 4.6f, 1.2f);
			Ui.circle(ctx, pvx - 5, 47, 1.3f, MenuStyle.windowAccentDim());
			MenuStyle.caps(ctx, pv, pvx, 47, 4.6f, 1.2f, MenuStyle.windowAccentDim());
		}

		// The header is drawn under the slide transform. The cards are drawn after the pop, so the
		// same 6-unit offset is added to their top by hand, and popAlpha comes last so both still
		// fade.
		float headY = drawHeader(ctx, mod, mx, my);
		Ui.pop(ctx);
		drawCards(ctx, mx, my, headY + (1f - fade) * 6f);
		Ui.popAlpha();
	}

	private void drawBanner(class_332 ctx, Module mod) {
		// cx = 359 is the centre of the content area, (158 + 560) / 2.
		float bx = SIDE + 1, by = TOP + 1, bw = W - bx - 1, cx = 359, cy = by + 46;
		double t = Frame.time();
		Ui.pushScissor(ctx, bx, by, bw, BANNER);
		Ui.shadow(ctx, SIDE + 40, cy - 1, W - SIDE - 40 - 40, 2, 1, 18, 0x0FC9C6FF);
		Ui.gradH(ctx, SIDE + 8, cy - 0.35f, cx - SIDE - 8, 0.7f, 0, 0xFFFFFF, 0x12FFFFFF);
		Ui.gradH(ctx, cx, cy - 0.35f, cx - SIDE - 8, 0.7f, 0, 0x12FFFFFF, 0xFFFFFF);

		Previewable preview = Previews.of(mod);
		// The module's preview is skipped while closing or while the option gallery is open; the
		// default animation is drawn instead.
		if (preview != null && !closing && !OptionGallery.active()) {
			// The module's own preview fills the strip.
			preview.drawPreview(ctx, SIDE + 14, by + 18, W - SIDE - 28, BANNER - 33);
		} else {
			// Default: a breathing glow, faint guide rings, rotating arcs and the module icon.
			float breathe = 0.5f + 0.5f * (float) Math.sin(t * 1.3);
			Ui.circleGlow(ctx, cx, cy, 12, 18, Colors.withAlpha(0xB8B5FF, 0.10f + 0.05f * breathe));
			float[] radii = {16, 27, 38};
			for (int i = 0; i < radii.length; i++)
				Ui.ring(ctx, cx, cy, radii[i], 0.7f, Colors.withAlpha(0xFFFFFF, 0.10f - i * 0.026f));
			// Each arc's start fraction wraps with % 1.0. The three arcs turn at different speeds,
			// and the outer one turns the other way.
			Ui.arc(ctx, cx, cy, 27, 0.9f, (float) (t * 0.07 % 1.0), 0.16f, Colors.withAlpha(MenuStyle.windowAccent(), 0.42f));
			Ui.arc(ctx, cx, cy, 38, 0.8f, (float) (0.5 - t * 0.045 % 1.0), 0.11f, Colors.withAlpha(MenuStyle.windowAccent(), 0.26f));
			Ui.arc(ctx, cx, cy, 16, 0.8f, (float) (0.25 + t * 0.11 % 1.0), 0.20f, Colors.withAlpha(MenuStyle.windowAccent(), 0.30f));
			Ui.iconGlow(ctx, mod.icon, cx - 9, cy - 9, 18, 0xFFF4F3FF,
					0x44BDBAFF);
		}
		// Fade the banner's bottom edge into the panel.
		Ui.gradV(ctx, bx, 100, bw, 30, 0, 0x0C0C11, 0xE80C0C11);
		Ui.popScissor(ctx);
	}

	/** Returns the y where the setting cards begin. */
	private float drawHeader(class_332 ctx, Module mod, float mx, float my) {
		// The header centre line; onMouseDown repeats hy=124 and the switch and keycap geometry,
		// so both places must change together.
		float hy = 124;
		boolean on = mod.isEnabled();
		float swW = 21, swH = 10.5f;
		float swX = PX + PW - swW, right = PX + PW; // Enabled = small switch (right), hotkey = keycap (left of it)
		if (!mod.isAlwaysOn()) {
			boolean hs = Ui.hover(mx, my, swX - 2, hy - 8, swW + 4, 16);
			MenuStyle.toggle(ctx, swX, hy - swH / 2, swW, swH, headSwitch.to(on ? 1f : 0f), headHover.to(hs ? 1f : 0f));
			right = swX - 9;
		}
		float keyLeft = right; // left edge the title must avoid
		if (!mod.isAlwaysOn()) {
			boolean bindingThis = binding == mod && bindingFromHeader;
			String key = bindingThis ? "..." : (mod.key() > 0 ? Keys.name(mod.key()) : Lang.get("wifi.ui.none"));
			// The keycap is the label width plus 12 of padding, and at least 20 wide.
			float kw = Math.max(20, Ui.width(Fonts.BOLD, key, 5.8f) + 12);
			float kx = right - kw;
			boolean hk = Ui.hover(mx, my, kx, hy - 6, kw, 12);
			Ui.rect(ctx, kx, hy - 6, kw, 12, 4, bindingThis ? Colors.withAlpha(MenuStyle.windowAccent(), 0.16f) : hk ? 0x13FFFFFF : 0x0BFFFFFF);
			Ui.textCenter(ctx, Fonts.BOLD, key, kx + kw / 2, hy, 5.8f, bindingThis ? MenuStyle.windowAccent() : 0xFFA3A2B6);
			if (hk) hoverTip = Lang.get("wifi.ui.bind_tip");
			String kl = Lang.get("wifi.ui.key");
			float klw = MenuStyle.capsWidth(kl, 4.5f, 1.1f);
			MenuStyle.caps(ctx, kl, kx - 7 - klw, hy, 4.5f, 1.1f, 0xFF706F84);
			keyLeft = kx - 7 - klw;
		}
		// Module icon, title and up to two description lines.
		Ui.icon(ctx, mod.icon, SIDE + 16, hy - 6, 12, 0xFFE9E8F6);
		float tx = SIDE + 35;
		// The title is ellipsized to end 10 units before the key label, or before the switch when
		// no key label is drawn.
		String title = Ui.ellipsize(Fonts.DISPLAY, mod.displayName(), 12.5f, keyLeft - tx - 10);
		Ui.textMid(ctx, Fonts.DISPLAY, title, tx, hy, 12.5f, 0xFFF1F0F8);
		List<String> lines = Ui.wrap(Fonts.REGULAR, mod.description(), 6.1f, PX + PW - tx);
		int n = Math.min(2, lines.size());
		for (int i = 0; i < n; i++) {
			String line = lines.get(i);
			// When the description wraps to more than two lines, the third line is appended to the
			// second and the result is ellipsized, so any overflow shows as an ellipsis.
			if (i == 1 && lines.size() > 2) line = Ui.ellipsize(Fonts.REGULAR, line + " " + lines.get(2), 6.1f, PX + PW - tx);
			Ui.text(ctx, Fonts.REGULAR, line, tx, hy + 15 + i * 8.5f, 6.1f, 0xFF706F84);
		}
		// A line is reserved even with no description. With two lines: 124 + 15 + 17 + 9 = 165.
		// cardsTop is also read by the click and wheel hit tests.
		cardsTop = hy + 15 + Math.max(1, n) * 8.5f + CARD_PAD;
		return cardsTop;
	}

	/**
	 * Value used before the first header draw: 36 + 134 = 170.
	 */
	private float cardsTop = TOP + 134;

	// Setting cards

	private float scale = 1f, originX, originY;

	private void drawCards(class_332 ctx, float mx, float my, float top) {
		float bottom = H - 9;
		float viewH = bottom - top;
		// Layout runs before clamping, so the scroll limit reflects rows that appeared or
		// disappeared this frame.
		float contentH = layoutCards();
		cardMaxScroll = Math.max(0, contentH - viewH);
		cardScrollTarget = clampScroll(cardScrollTarget, cardMaxScroll);
		if (!Float.isFinite(cardScroll.get())) cardScroll.snap(cardScrollTarget);
		float scroll = cardScroll.to(cardScrollTarget);
		// Hover needs the cursor in the card viewport and no drag in progress.
		boolean allowHover = Ui.hover(mx, my, SIDE, top, W - SIDE, viewH) && dragRow == null;

		Ui.pushScissor(ctx, SIDE + 1, top - 3, W - SIDE - 2, viewH + 3);
		for (Group g : groups) {
			// Cards whose rows are all hidden have h = 0 and are skipped; cards fully outside the
			// viewport are culled.
			if (g.h <= 0) continue;
			float gy = top + g.y - scroll;
			if (gy > bottom + 2 || gy + g.h < top - 2) continue;
			Ui.rect(ctx, g.x, gy, g.w, g.h, 8, 0x07FFFFFF); // Section panel
			Ui.stroke(ctx, g.x, gy, g.w, g.h, 8, 1, 0x09FFFFFF);
			MenuStyle.caps(ctx, g.title, g.x + CARD_PAD + 1, gy + 10, 4.6f, 1.2f, 0xFF706F84);
			float ry = gy + CARD_HEAD;
			float inner = g.w - CARD_PAD * 2;
			for (SettingRow r : g.rows) {
				if (!r.visible()) continue;
				float h = r.height(inner);
				if (!Float.isFinite(h)) h = 16f;
				// Every visible row is laid out, even when it is not rendered, so offscreen rows
				// keep current positions. The running y advances either way.
				r.layout(g.x + CARD_PAD, ry, inner);
				if (ry + h > top - 4 && ry < bottom + 4) {
					// A row being dragged keeps its interactive state even when the general hover
					// is off.
					r.render(ctx, mx, my, allowHover || r.isDragging());
					String tip = allowHover ? r.tooltip(mx, my) : null;
					if (tip != null) hoverTip = tip;
				}
				ry += h;
			}
		}
		Ui.popScissor(ctx);
		// Shown when the module has no cards, or when all of its rows are hidden.
		if (groups.isEmpty() || contentH <= 0) // Empty state
			Ui.textCenter(ctx, Fonts.REGULAR, Lang.get("wifi.ui.no_settings"), (SIDE + W) / 2, top + 26, 6.6f, 0xFF706F84);
		// Same edge-fade rule as the sidebar: top when scrolled, bottom when more content lies
		// below.
		if (scroll > 1f) Ui.gradV(ctx, SIDE + 1, top - 3, W - SIDE - 2, 10, 0, 0xFA0B0B10, Colors.withAlpha(0xFA0B0B10, 0)); // Top scroll fade
		if (contentH - scroll > viewH + 1f) Ui.gradV(ctx, SIDE + 1, bottom - 12, W - SIDE - 2, 12, 0, Colors.withAlpha(0xFA0A0A0E, 0), 0xFA0A0A0E); // Bottom scroll fade
	}

	private float layoutCards() {
		// Two columns of (560 - 174 - 8 - 16) / 2 = 181, so the second column starts at x = 174 +
		// 189 = 363.
		float colW = (W - PX - CARD_GAP - 16) / 2;
		float[] colY = {0, 0};
		for (Group g : groups) {
			if (!g.visible()) {
				g.h = 0;
				continue;
			}
			int col = g.column;
			g.w = colW;
			g.x = PX + col * (colW + CARD_GAP);
			g.y = colY[col];
			g.h = g.height(colW - CARD_PAD * 2);
			colY[col] += g.h + CARD_GAP;
		}
		// Height of the taller column minus its trailing gap, or 0 when nothing is visible.
		return Math.max(0, Math.max(colY[0], colY[1]) - CARD_GAP);
	}

	// Tooltips — shown after a brief hover delay.

	private void drawTooltip(class_332 ctx, float mx, float my) {
		// Reading and clearing here means the next frame starts with no tip. The delay resets only
		// when nothing is hovered, tooltips are off or a drag is active, so moving straight from
		// one target to another keeps the timer running.
		String tip = hoverTip;
		hoverTip = null;
		if (tip == null || !cfg().tooltips.on() || dragRow != null) {
			hoverTime = 0; // leaving the target re-arms the delay
			return;
		}
		hoverTime += Frame.delta();
		// The tooltip appears after 0.35 s of rest and fades in over about 0.2 s.
		float a = Easing.outCubic((hoverTime - 0.35f) * 5f);
		if (a <= 0) return;

		List<String> lines = Ui.wrap(Fonts.REGULAR, tip, 6.2f, 150);
		float tw = 0;
		for (String l : lines) tw = Math.max(tw, Ui.width(Fonts.REGULAR, l, 6.2f));
		float bw = tw + 14, bh = lines.size() * 8.5f + 8;
		// Placed below and to the right of the cursor, and pulled left or up to stay 4 units
		// inside the window.
		float tx = Math.min(mx + 10, W - bw - 4);
		float ty = Math.min(my + 12, H - bh - 4); // Keep it on-panel.
		Ui.pushAlpha(a);
		Ui.shadow(ctx, tx, ty + 2, bw, bh, 6, 10, 0x99000000);
		Ui.rect(ctx, tx, ty, bw, bh, 6, 0xF5121218);
		Ui.stroke(ctx, tx, ty, bw, bh, 6, 1, 0x17FFFFFF);
		for (int i = 0; i < lines.size(); i++)
			Ui.text(ctx, Fonts.REGULAR, lines.get(i), tx + 7, ty + 10 + i * 8.5f, 6.2f, 0xFFA3A2B6);
		Ui.popAlpha();
	}

	// --- state / interaction -------------------------------------------------

	private void select(Module m) {
		// Re-selecting the current module does nothing, which keeps its scroll offset and fade.
		if (selected != m) {
			Stage.releaseCard(); // release the previous module's preview stage
			selected = m;
			lastSelected = m;
			cardScrollTarget = 0;
			// Scroll and fade are snapped, not animated, so the new module starts at its top and
			// fades in from nothing.
			cardScroll.snap(0);
			contentFade.snap(0f); // and fade the new panel in
			if (m != null) headSwitch.snap(m.isEnabled() ? 1f : 0f); // Don't animate switch from the previous module.
			rebuildGroups();
		}
	}

	/**
	 * Rebuilds the cards from the selected module's settings. Consecutive settings share a card
	 * until one names a section, and setting types other than the four handled here add no row.
	 */
	private void rebuildGroups() {
		groups.clear();
		if (selected == null) return;
		Group g = null;
		for (Setting<?> s : selected.settings()) {
			if (g == null || s.section() != null) { // Ungrouped settings pile into a leading card; `section` starts a new one.
				g = new Group(s.section() != null ? Lang.get(s.section()) : Lang.get("wifi.ui.main"));
				groups.add(g);
			}
			SettingRow row = null;
			if (s instanceof BoolSetting b) row = new SettingRows.Bool(b);
			else if (s instanceof NumberSetting n) row = new SettingRows.Number(n);
			else if (s instanceof ModeSetting m) row = new SettingRows.Mode(m);
			else if (s instanceof ColorSetting cs) row = new SettingRows.Color(cs);
			if (row != null) g.rows.add(row);
		}
		// Column choice happens once, here, using row visibility at rebuild time. A card goes to
		// column 1 only when column 1 is more than 0.5 shorter, so ties go to column 0. For
		// example, cards of 80, 60 and 40 go to columns 0, 1 and 1.
		float colW = (W - PX - CARD_GAP - 16) / 2;
		float inner = colW - CARD_PAD * 2;
		float[] colY = {0, 0};
		for (Group gr : groups) {
			if (gr.rows.isEmpty()) continue;
			float h = gr.height(inner);
			gr.column = colY[1] + 0.5f < colY[0] ? 1 : 0; // Shortest-column placement balances the two columns.
			colY[gr.column] += h + CARD_GAP;
		}
		// Cards with no supported rows are skipped during placement and then dropped.
		groups.removeIf(gr -> gr.rows.isEmpty());
	}

	// Input. The window is drawn scaled, so mouse coordinates are divided back to content space
	// before hit-testing, and drag positions the same way.

	private void openConfigs() {
		// Clearing the search can change the selection through setSearch before the panel opens.
		LivePreview.stop();
		setSearch("");
		searchFocused = false;
		configs.open();
		configsOpen = true;
		click(true);
	}

	@Override
	protected void onDropFiles(List<Path> paths) {
		if (configsOpen) configs.drop(paths);
	}

	/**
	 * Always leaves the profiles panel. The favorites filter lists every category, so it is reset
	 * to ALL; otherwise a tab click would change nothing in the list.
	 */
	private void setCategory(Category c) {
		configsOpen = false;
		// Nothing else to do when the category is already shown without a search or the favorites
		// filter.
		if (category == c && search.isEmpty() && filter != ModuleFilter.FAVORITED) return;
		if (filter == ModuleFilter.FAVORITED) filter = ModuleFilter.ALL;
		category = c;
		lastCategory = c;
		setSearch("");
	}

	/**
	 * Also used to re-apply a filter change with the same text. It resets the list scroll and the
	 * row stagger, and moves the selection to the first visible module, or to null, when the old
	 * one drops out.
	 */
	private void setSearch(String value) {
		search = value;
		// A programmatic replacement without this deselect leaves the highlight alive over text that
		// no longer matches it.
		searchEdit.deselect();
		listScrollTarget = 0;
		listScroll.snap(0);
		listTime = 0;
		List<Module> mods = visibleModules();
		if (!mods.contains(selected)) select(mods.isEmpty() ? null : mods.get(0));
	}

	/** Shared UI feedback cue when sounds are enabled. */
	static void click(boolean up) {
		// Plays only when the ClickGui module is loaded and sounds are on. The up cue passes 1.25
		// and the down cue 1.05.
		class_310 mc = class_310.method_1551();
		ClickGuiModule c = Wifi.modules().get(ClickGuiModule.class);
		if (c != null && c.sounds.on())
			mc.method_1483().method_4873(Mc.uiSound(class_3417.field_15015.comp_349(), up ? 1.25f : 1.05f, 0.3f));
	}

	/** A toggle cue: the click plus a tone that rises when switching on and falls when off. */
	static void toggled(boolean on) {
		click(on);
		ClickGuiModule c = Wifi.modules().get(ClickGuiModule.class);
		if (c != null && c.sounds.on())
			Sounds.playLoud(
					"ui.whoosh_on", on ? 1.15f : 0.8f, on ? 0.55f : 0.4f);
	}

	/** A soft whoosh for open/close transitions. */
	public static void whoosh() {
		// Guards against a missing module registry as well as a missing ClickGui module.
		ClickGuiModule c = Wifi.modules() == null ? null : Wifi.modules().get(ClickGuiModule.class); // modules may not be loaded yet
		if (c != null && c.sounds.on())
			Sounds.playLoud("ui.whoosh", 1f, 0.6f);
	}

	/**
	 * Inverse of the draw origin and scale. At scale 2 with originX 100, a click at x=400 maps to
	 * 150.
	 */
	private float localX(double mouseX) { return (float) ((mouseX - originX) / scale); }

	private float localY(double mouseY) { return (float) ((mouseY - originY) / scale); }

	@Override
	protected boolean onMouseDown(double mouseX, double mouseY, int button) {
		// Handlers are tried in order and the first that claims the click returns. While the live
		// preview runs, any click just stops it.
		if (closing) return true; // Ignore clicks while fading out.
		if (OptionGallery.active()) return OptionGallery.mouseClicked(mouseX, mouseY, button);
		if (LivePreview.active()) {
			LivePreview.stop();
			click(false);
			return true;
		}
		float mx = localX(mouseX), my = localY(mouseY);
		// Drops any selection in the search field before the click goes anywhere else.
		searchEdit.deselect(); // a fresh click elsewhere drops any drag-selection
		// Below the top bar the profiles panel owns clicks; the top-bar buttons above it stay
		// usable.
		if (configsOpen && my >= TOP) return configs.click(mx, my, button);
		// "Open" on the entity card pops out the interactive 3D-player window.
		if (button == 0 && selected != null && selected.category == Category.ENTITY
				&& Ui.hover(mx, my, 450, 40, 94, 15)) {
			PlayerPreviewScreen.open(this, selected);
			return true;
		}
		// The preview card may handle the click itself.
		if (selected != null) {
			Previewable card = Previews.of(selected);
			if (card != null && card.mouseClicked(mx, my)) {
				click(true);
				return true;
			}
		}
		// Clickable previews toggle live play.
		if (selected != null && Previews.clickable(selected) && Previews.of(selected) != null
				&& Ui.hover(mx, my, SIDE + 14, TOP + 19, W - SIDE - 28, BANNER - 33)) {
			Previews.toggleLive(selected);
			click(true);
			return true;
		}
		// Checked after the preview handlers, so a click on a preview is handled by the preview
		// and does not cancel a capture.
		if (binding != null) { // A click cancels an active key-bind capture.
			binding = null;
			return true;
		}
		float cy = 18;
		// Search takes focus when clicked; typing also focuses it.
		float sx = searchX();
		// Same box as the drawn field (cy - 8 = sy). Clicking the right-hand 14 units while text
		// is present clears it.
		if (Ui.hover(mx, my, sx, cy - 8, SEARCH_W, SEARCH_H)) {
			configsOpen = false;
			if (!search.isEmpty() && Ui.hover(mx, my, sx + SEARCH_W - 14, cy - 8, 14, 16))
				setSearch("");
			searchFocused = true;
			return true;
		}
		// A click anywhere else removes focus from the search field.
		searchFocused = false;
		if (Ui.hover(mx, my, editorX(), cy - 10, 20, 20)) {
			click(true);
			if (field_22787 != null) field_22787.method_1507(new HudEditorScreen(this));
			return true;
		}
		if (Ui.hover(mx, my, profilesX(), cy - 10, 20, 20)) {
			openConfigs();
			return true;
		}
		// Top-bar category tabs.
		if (my < TOP) {
			Category[] cats = Category.values();
			float[][] tabs = tabLayout();
			for (int i = 0; i < cats.length; i++)
				if (Ui.hover(mx, my, tabs[i][0] - 5, 6, tabs[i][1] + 10, 24)) {
					setCategory(cats[i]);
					click(true);
					return true;
				}
			return true;
		}
		// Sidebar filter row + module rows.
		if (mx < SIDE) {
			// The hit strip is 144 wide, three FILTER_W slots from x=7; the index is the slot
			// under the cursor. For example, mx=100 gives (93/48) → 1.
			if (button == 0 && Ui.hover(mx, my, 7, FILTER_Y, 144, FILTER_H)) {
				filter = ModuleFilter.values()[(int) ((mx - 7) / FILTER_W)];
				setSearch(search);
				click(true);
				return true;
			}
			if (my < listTop()) return true;
			List<Module> mods = visibleModules();
			float top = listTop(), scroll = listScroll.get();
			for (int i = 0; i < mods.size(); i++) {
				float ry = top + i * ROW_H - scroll;
				// Row geometry matches drawSidebar; rows scrolled above the list top are ignored.
				if (ry + ROW_H < top || !Ui.hover(mx, my, 6, ry, SIDE - 12, ROW_H - 1)) continue;
				Module mod = mods.get(i);
				// Left click on the star (x 112..124) toggles favorite, left click past x=130
				// toggles the module, and any other left click selects. Right click toggles, and
				// middle click starts a hotkey capture; always-on modules ignore all three.
				boolean onSwitch = mx > SIDE - 28;
				if (button == 0 && mx >= SIDE - 46 && mx < SIDE - 34) {
					mod.toggleFavorite();
					// Unfavoriting under the favorites filter refreshes the list so the row
					// disappears.
					if (filter == ModuleFilter.FAVORITED) setSearch(search);
					click(mod.isFavorite());
				}
				else if (button == 0 && onSwitch && !mod.isAlwaysOn()) {
					mod.toggle();
					toggled(mod.isEnabled());
				} else if (button == 0) {
					select(mod);
					click(true);
				}
				else if (button == 1 && !mod.isAlwaysOn()) {
					mod.toggle();
					toggled(mod.isEnabled());
				}
				else if (button == 2 && !mod.isAlwaysOn()) {
					binding = mod;
					bindingFromHeader = false;
				}
				return true;
			}
			return true;
		}
		if (selected != null) {
			// Header controls, laid out the same way as in drawHeader.
			float hy = 124;
			float swW = 21;
			float swX = PX + PW - swW, right = PX + PW;
			if (!selected.isAlwaysOn()) {
				if (Ui.hover(mx, my, swX - 2, hy - 8, swW + 4, 16)) { // switch hit zone
					selected.toggle();
					toggled(selected.isEnabled());
					return true;
				}
				right = swX - 9;
			}
			if (!selected.isAlwaysOn()) {
				// An active capture has already returned above, so the keycap text here is the key
				// name or "none", the same as drawHeader shows when not capturing.
				String key = selected.key() > 0 ? Keys.name(selected.key()) : Lang.get("wifi.ui.none");
				float kw = Math.max(20, Ui.width(Fonts.BOLD, key, 5.8f) + 12);
				if (Ui.hover(mx, my, right - kw, hy - 6, kw, 12)) { // Start binding mode.
					binding = selected;
					bindingFromHeader = true;
					click(true);
					return true;
				}
			}
			// Setting rows, hit-tested across all groups.
			if (my > cardsTop - 3 && my < H - 9) {
				for (Group g : groups) {
					if (g.h <= 0) continue;
					for (SettingRow r : g.rows)
						if (r.visible() && r.mouseClicked(mx, my, button)) {
							if (r.isDragging()) dragRow = r;
							return true;
						}
				}
			}
		}
		return false;
	}

	@Override
	protected boolean onMouseDrag(double mouseX, double mouseY, int button, double offsetX, double offsetY) {
		if (dragRow != null) {
			// Drag in content space; shift is passed along for fine adjustment.
			dragRow.mouseDragged(localX(mouseX), localY(mouseY), hasShift());
			return true;
		}
		return false;
	}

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
		if (OptionGallery.active()) return OptionGallery.mouseScrolled(verticalAmount);
		float mx = localX(mouseX), my = localY(mouseY);
		// A non-finite wheel amount is consumed without effect.
		if (!Double.isFinite(verticalAmount)) return true;
		if (configsOpen && my >= TOP) return configs.scroll(mx, my, verticalAmount);
		// The wheel over the tab strip cycles categories when no search is typed; scrolling down
		// moves to the next category. floorMod wraps, so scrolling up on the first category goes
		// to the last.
		if (my < TOP && Ui.hover(mx, my, tabsStart() - 8, 0, searchX() - tabsStart(), TOP) && search.isEmpty()) {
			int next = Math.floorMod(category.ordinal() + (verticalAmount < 0 ? 1 : -1), Category.values().length);
			setCategory(Category.values()[next]);
			return true;
		}
		if (Ui.hover(mx, my, 0, TOP, SIDE, H - TOP)) {
			// Each notch moves the list 28 units, clamped against the last frame's maximum.
			listScrollTarget = clampScroll(listScrollTarget, listMaxScroll);
			listScrollTarget = clampScroll(listScrollTarget - (float) verticalAmount * 28, listMaxScroll);
			return true;
		}
		if (Ui.hover(mx, my, SIDE, TOP, W - SIDE, H - TOP)) {
			// A setting row under the wheel takes it first, hit-tested as clicks are.
			if (my > cardsTop - 3 && my < H - 9) for (Group g : groups) for (SettingRow r : g.rows)
				if (g.h > 0 && r.visible() && r.mouseScrolled(mx, my, verticalAmount)) return true;
			cardScrollTarget = clampScroll(cardScrollTarget, cardMaxScroll);
			// Cards scroll 26 units per notch.
			cardScrollTarget = clampScroll(cardScrollTarget - (float) verticalAmount * 26, cardMaxScroll);
			return true;
		}
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	private static float clampScroll(float v, float max) {
		// Non-finite inputs collapse to 0, so a bad value cannot leave the scroll stuck at NaN.
		if (!Float.isFinite(v) || !Float.isFinite(max)) return 0;
		return Math.max(0, Math.min(v, max));
	}

	private static boolean hasShift() {
		return Mc.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || Mc.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
	}

	@Override
	protected boolean onKey(int key, int scancode, int modifiers) {
		if (OptionGallery.active()) return OptionGallery.keyPressed(key, ctrl(modifiers));
		if (configsOpen) {
			// Escape and Ctrl+F leave the profile browser; it handles the other keys.
			if (key == GLFW.GLFW_KEY_ESCAPE) {
				if (configs.cancelCreate()) return true;
				configsOpen = false;
				return true;
			}
			if (ctrl(modifiers) && key == GLFW.GLFW_KEY_F) {
				configsOpen = false;
				searchFocused = true;
				return true;
			}
			// The GUI key closes the screen only while the panel is not editing text.
			if (!configs.editing() && ClickGuiModule.matchesKey(key, scancode)) { // GUI key closes.
				method_25419();
				return true;
			}
			return configs.key(key, ctrl(modifiers));
		}
		if (LivePreview.active() && key == GLFW.GLFW_KEY_ESCAPE) {
			LivePreview.stop();
			return true;
		}
		// Key-bind capture swallows everything: Esc cancels, Backspace/Delete unbind, other keys bind.
		if (binding != null) {
			if (key == GLFW.GLFW_KEY_ESCAPE) binding = null;
			else if (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) {
				// -1 clears the binding; the sidebar and header show a key only when key() > 0.
				binding.setKey(-1);
				binding = null;
			} else {
				binding.setKey(key);
				binding = null;
				click(true);
			}
			return true;
		}
		// Ctrl+F focuses the search field.
		if (ctrl(modifiers) && key == GLFW.GLFW_KEY_F) {
			searchFocused = true;
			return true;
		}
		// Search field.
		if (searchFocused) {
			// The edit helper gets the key first, and Escape and Enter apply only when it
			// declines.
			if (searchEdit.handle(key, ctrl(modifiers), search, this::setSearch)) return true;
			// Escape clears a non-empty search first, then drops focus on a second press.
			if (key == GLFW.GLFW_KEY_ESCAPE) {
				if (!search.isEmpty()) setSearch("");
				else searchFocused = false;
				return true;
			}
			if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
				// Enter selects the first result.
				List<Module> mods = visibleModules();
				if (!mods.isEmpty()) select(mods.get(0));
				return true;
			}
		}
		// The GUI key is not treated as a close while the search has focus, so it can be typed.
		if (ClickGuiModule.matchesKey(key, scancode) && !searchFocused) { // GUI key closes.
			method_25419();
			return true;
		}
		return false;
	}

	@Override
	protected boolean onChar(String text) {
		if (configsOpen) return configs.type(text);
		// Characters typed during a key capture are swallowed.
		if (binding != null) return true;
		// A keystroke carried over from the chord that opened the GUI must not leak into search.
		if (System.nanoTime() - openedNanos < OPEN_CHAR_GRACE_NANOS) return true;
		if (OptionGallery.active()) return OptionGallery.charTyped(text);
		if (text == null || text.isEmpty()) return false;
		// Typing focuses the search field.
		if (!searchFocused) {
			// Whitespace alone does not pull focus into the search field.
			if (text.isBlank()) return false;
			searchFocused = true;
		}
		searchEdit.insert(search, text, this::setSearch);
		return true;
	}

	@Override
	public void method_25419() {
		// The live preview, the gallery and the preview stage are released on every call.
		LivePreview.stop();
		OptionGallery.close();
		Stage.releaseCard();
		if (!closing) {
			// The first call saves and starts the exit animation; method_25394 finishes the close.
			closing = true; // Begin the exit animation instead of vanishing.
			searchFocused = false;
			Wifi.saveNow();
		} else closeNow(); // A second press escapes if the animation ever stalls.
	}

	/** The live-preview banner: a centered pill naming the module and how to go back. */
	private void drawLive(class_332 ctx) {
		// Drawn in real screen coordinates, centred 12 pixels from the top, and sized to the wider
		// of the two lines plus 38.
		Module m = LivePreview.module();
		if (m == null) return;
		String title = Lang.get("wifi.ui.live.playing") + "  ·  " + m.displayName();
		String hint = Lang.get("wifi.ui.live.back");
		float tw = Math.max(Ui.width(Fonts.BOLD, title, 8f),
				Ui.width(Fonts.REGULAR, hint, 6f));
		float w = tw + 38, h = 32, x = (field_22789 - w) / 2f, y = 12;
		Ui.shadow(ctx, x, y, w, h, 11, 14, 0x60000000);
		Ui.gradV(ctx, x, y, w, h, 11, Colors.withAlpha(0x141C27, 0.88f), Colors.withAlpha(0x0B1018, 0.92f));
		Ui.stroke(ctx, x, y, w, h, 11, 1, 0x50FF4D5E);
		// The red dot's glow pulses at 6 radians per second between 60% and 100% of its alpha.
		float pulse = 0.6f + 0.4f * (float) Math.sin(Frame.time() * 6.0);
		Ui.circleGlow(ctx, x + 14, y + h / 2f, 2.6f, 5f, Colors.withAlpha(0xFF4D5E, 0.60f * pulse));
		Ui.circle(ctx, x + 14, y + h / 2f, 2.8f, 0xFFFF4D5E);
		Ui.text(ctx, Fonts.BOLD, title, x + 25, y + 14, 8f, 0xFFF3F5F9);
		Ui.text(ctx, Fonts.REGULAR, hint, x + 25, y + 24.5f, 6f, 0xFF7E8696);
	}

	private void closeNow() {
		// Replaces the current screen with none, which ends this screen.
		if (field_22787 != null) field_22787.method_1507(null);
	}

	@Override
	public void method_25432() {
		// The same cleanup and save as method_25419, run again here before the superclass call.
		LivePreview.stop();
		OptionGallery.close();
		Stage.releaseCard();
		Wifi.saveNow();
		super.method_25432();
	}
}
