/*
 * Runs a full-screen editor for the HUD. Each frame draws the enabled HUD elements over a dimmed
 * grid, then draws a side panel listing every HUD module, a settings drawer for one module, a hint
 * bar and a tooltip. The mouse handlers share press, drag and pull state with each other: a press
 * records what was hit, a drag turns it into a gesture once the pointer passes a small threshold,
 * and the release applies the result. A release can toggle, move, hide, dock into the floating
 * island or pull out of it. The panel's placement lives in static fields that are read once from a
 * JSON file in the config directory and written back whenever it changes.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.CompatScreen;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.setting.Setting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Keys;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.hud.HudManager;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Edits the HUD: a drag-anything canvas on top, plus a movable, collapsible,
 * dockable side panel ("deck") that lists and controls every HUD element.
 */
@Environment(EnvType.CLIENT)
public class HudEditorScreen extends CompatScreen {

    /**
     * SNAP is the pull distance for snapping during a drag, and M is the screen margin used by the
     * panel, drawer and hint bar. ROW_H, HEAD_H and FOOT_H size the panel, so with 6 HUD modules
     * it asks for 40 + 6*26 + 4 + 44 = 244 px of height before clamping.
     */
    private static final float SNAP = 4f, M = 8f, DOCK_W = 150f, ROW_H = 26f, HEAD_H = 40f, FOOT_H = 44f;
    /**
     * ISLAND_MARGIN is the tolerance passed to every island.over test, so dropping and pulling use
     * the same zone.
     */
    private static final float DRAWER_W = 222f, ISLAND_MARGIN = 6f;

    /** Where the panel sits and which side it prefers — kept across sessions. */
    private static final Path PREFS = FabricLoader.getInstance().getConfigDir()
            .resolve("wifi-visuals").resolve("hud-editor.json");
    /**
     * NaN means the panel sits docked at a side rather than at a free position. dockX and dockY
     * are set or cleared together everywhere in this class, so checking dockX alone is enough.
     */
    private static float dockX = Float.NaN, dockY = Float.NaN;
    /**
     * dockSet records that the user has placed the panel or picked a side, which stops the
     * automatic side choice in dockAndDrawer. dockHidden collapses the panel into its small
     * button.
     */
    private static boolean dockRight, dockSet, dockHidden;
    /**
     * Static, so the file is read at most once per run. Later editor instances reuse the values
     * already in memory.
     */
    private static boolean prefsLoaded;

    /**
     * Fills the static placement fields from the JSON file. Keys that are missing leave their
     * fields untouched.
     */
    private static void loadPrefs() {
        if (prefsLoaded) return;
        // The flag is set before reading, so a missing or unreadable file is not retried on the
        // next open.
        prefsLoaded = true;
        try {
            if (!Files.exists(PREFS)) return;
            // A malformed file, a non-object root or a badly typed value throws and lands in the
            // catch. Any fields already assigned before the failure keep their new values.
            var o = JsonParser.parseString(Files.readString(PREFS, StandardCharsets.UTF_8)).getAsJsonObject();
            // The position is taken only when both coordinates are present. Otherwise the panel
            // stays docked at a side.
            if (o.has("dockX") && o.has("dockY")) {
                dockX = o.get("dockX").getAsFloat();
                dockY = o.get("dockY").getAsFloat();
            }
            if (o.has("dockRight")) dockRight = o.get("dockRight").getAsBoolean();
            if (o.has("dockSet")) dockSet = o.get("dockSet").getAsBoolean();
            if (o.has("dockHidden")) dockHidden = o.get("dockHidden").getAsBoolean();
        } catch (Exception e) {
            WifiVisualsClient.LOGGER.debug("Could not read the HUD editor settings", e);
        }
    }

    /**
     * Rewrites the whole file with the current placement. It is called when the panel is collapsed
     * or expanded, when its side changes, at the end of a header drag and when the screen closes.
     */
    private static void savePrefs() {
        try {
            var o = new JsonObject();
            // A docked panel leaves both coordinates out, so reading the file back keeps them NaN.
            if (!Float.isNaN(dockX)) {
                o.addProperty("dockX", dockX);
                o.addProperty("dockY", dockY);
            }
            o.addProperty("dockRight", dockRight);
            o.addProperty("dockSet", dockSet);
            o.addProperty("dockHidden", dockHidden);
            // The wifi-visuals folder may not exist yet on the first save.
            Files.createDirectories(PREFS.getParent());
            Files.writeString(PREFS, o.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            WifiVisualsClient.LOGGER.debug("Could not save the HUD editor settings", e);
        }
    }

    /**
     * The screen passed to field_22787.method_1507 in method_25419 when the editor closes.
     */
    private final class_437 parent;

    /**
     * Its eased value fades in the backdrop, the panel, the drawer and the hint bar together.
     */
    private final Anim open = new Anim(0, 9);
    /**
     * Hover and toggle animations keyed by string ids such as "el:<id>" and "row:<id>:on". Each is
     * created at 0 the first time anim asks for it and is kept for the life of the screen.
     */
    private final Map<String, Anim> anims = new HashMap<>();
    /**
     * The latest pointer position. It is refreshed both by the frame method and by the press and
     * drag handlers, because the hover checks read these fields rather than their own arguments.
     */
    private float mx, my;

    /**
     * The outlined element, and the target of the delete key. It is dropped at the start of a
     * frame if the element has been disabled.
     */
    private HudModule selected;
    /**
     * pressed holds the element under a left press until the pointer moves 2.5 px. From then on
     * dragging holds it. A row dragged out of the list also becomes dragging.
     */
    private HudModule pressed, dragging;
    /**
     * grabX and grabY keep the pointer's offset from the element's top-left corner, so the element
     * does not jump when a drag starts. pressX and pressY are the start point for the threshold
     * check.
     */
    private float pressX, pressY, grabX, grabY;
    /**
     * Set for drags begun from a list row, where the element may be hidden or far from the
     * pointer. The first drag step then centres it under the pointer.
     */
    private boolean grabCentered;
    /**
     * A layout snapshot taken when a drag starts. It is restored when the drop hides the element
     * or docks it into the island.
     */
    private JsonObject dragStart;
    /**
     * The x and y of the snap guide lines shown during a drag. NaN means that axis has no guide.
     */
    private float guideX = Float.NaN, guideY = Float.NaN;

    /**
     * The module whose list row was left-pressed.
     */
    private HudModule rowPress;
    /**
     * rowWasOn keeps the state at the press, so a plain click toggles from it. rowOut turns true
     * once the pointer leaves the list, which turns the press into a canvas drag.
     */
    private boolean rowWasOn, rowOut;

    /**
     * Tracks a press on the panel header. headMoved turns true after 3 px of movement and then
     * stays true until release.
     */
    private boolean headPress, headMoved;
    private float headGrabX, headGrabY, headPressX, headPressY;

    /**
     * The element being pulled out of the island. pullStart is its layout at the press, put back
     * if the pull ends on the island or the screen closes.
     */
    private HudModule pulling;
    private JsonObject pullStart;
    /**
     * sink rises while a dockable element is dragged over the island and shrinks that element.
     */
    private final Anim sink = new Anim(0, 12);
    /**
     * lift rises while a pulled element is away from the island.
     */
    private final Anim lift = new Anim(0, 12);
    /**
     * The last pull-out label and its bounds are kept after the hover ends, so the label can fade
     * out in place.
     */
    private String lastPartLabel = "";
    private float[] lastPartBounds;
    /**
     * partLabel fades the pull-out label and dropLabel fades the drop-in label.
     */
    private final Anim partLabel = new Anim(0, 12);
    private final Anim dropLabel = new Anim(0, 12);

    /**
     * The automatic side choice runs once per editor instance, on the first drawn frame, when
     * element positions can be measured.
     */
    private boolean sideChosen;
    /**
     * Animates between the full panel (0) and the collapsed button (1).
     */
    private final Anim hide = new Anim(0, 14);
    /**
     * The panel rectangle, recomputed every frame. The input handlers read the values from the
     * last drawn frame.
     */
    private float listX, listY, listW = DOCK_W, listH;
    /**
     * listTop and listBottom bound the scrolling row area. listScroll eases toward
     * listScrollTarget.
     */
    private float listScroll, listScrollTarget, listTop, listBottom;
    /**
     * True while the hide animation is below half. It decides whether the full panel or the
     * collapsed button takes input.
     */
    private boolean listShown;
    /**
     * Every module in the order drawn last frame, off-screen rows included, so rowAt can turn a
     * pointer y into a module by index.
     */
    private final List<HudModule> rowOrder = new ArrayList<>();

    /**
     * drawer is the module whose settings were asked for. drawerShown keeps the last one on screen
     * while the drawer animates closed.
     */
    private com.lannevex.wifiVisuals.client.core.module.Module drawer, drawerShown;
    private final Anim drawerOpen = new Anim(0, 14);
    /**
     * Eases toward the measured content height, which drawDrawer keeps in natural.
     */
    private final Anim drawerHeight = new Anim(180, 14);

    /**
     * A titled run of setting rows in the drawer. Its show animation fades the header and governs
     * how much space the group takes.
     */
    @Environment(EnvType.CLIENT)
    private static final class Group {
        final String title;
        final List<DeckRows.Row> rows = new ArrayList<>();
        /**
         * Starts at 1, but openSettings snaps it to the group's real visibility right away.
         */
        final com.lannevex.wifiVisuals.client.core.util.Anim show = new com.lannevex.wifiVisuals.client.core.util.Anim(1f, 13);

        Group(String title) { this.title = title; }
    }

    /**
     * Rebuilt from the module's settings every time openSettings opens a module.
     */
    private final List<Group> groups = new ArrayList<>();
    private float drawerX, drawerY, drawerW = DRAWER_W, drawerH;
    /**
     * natural is measured at the end of drawDrawer and used on the next frame, so the drawer
     * height follows content changes one frame late.
     */
    private float bodyTop, bodyBottom, bodyScroll, bodyScrollTarget, natural = 180;
    /**
     * drawerBox is null on frames without a drawer. hintBox and dockBox hold {x1, y1, x2, y2} from
     * the last frame that drew them.
     */
    private float[] drawerBox, hintBox, dockBox;
    /**
     * The setting row that began a drag on a press. It alone gets drag and release events until
     * the button comes up.
     */
    private DeckRows.Row dragRow;
    /**
     * True while the drawer waits for a key to bind. Any mouse press cancels it.
     */
    private boolean listening;
    /**
     * tip is the text actually shown. tipKey is the text being timed and tipSince is when it first
     * appeared.
     */
    private String tip;
    private long tipSince;
    private String tipKey;

    /**
     * Hit boxes for the drawer's controls, as {x1, y1, x2, y2}, written by drawDrawer each frame.
     * A control that is not drawn gets a zero-size box, which in() can never match.
     */
    private final float[] dClose = new float[4];
    private final float[] dEnabled = new float[4];
    private final float[] dKey = new float[4];
    private final float[] dReset = new float[4];
    private final float[] dResetPos = new float[4];

    /**
     * Loads the stored placement before the first frame uses it.
     */
    public HudEditorScreen(class_437 parent) {
        super(class_2561.method_43470("HUD"));
        this.parent = parent;
        loadPrefs();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Enabled HUD elements not held by the island, in registry order. Later entries are drawn on
     * top, and elementAt scans backwards so the topmost one wins.
     */
    private List<HudModule> elements() {
        List<HudModule> out = new ArrayList<>();
        for (com.lannevex.wifiVisuals.client.core.module.Module m : Wifi.modules().all()) {
            if (m instanceof HudModule h && h.isEnabled() && !com.lannevex.wifiVisuals.client.modules.hud.FloatingHud.holds(h)) out.add(h);
        }
        return out;
    }

    /** Every HUD element, hidden ones included, sorted by name. */
    private static List<HudModule> sorted() {
        // The panel lists this, and the panel's reset button resets it.
        List<HudModule> out = new ArrayList<>();
        for (com.lannevex.wifiVisuals.client.core.module.Module m : Wifi.modules().all()) {
            if (m instanceof HudModule h) out.add(h);
        }
        out.sort(Comparator.comparing(com.lannevex.wifiVisuals.client.core.module.Module::displayName, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Returns null when the island is missing or disabled, which turns off every dock, pull and
     * hover-part path.
     */
    private static com.lannevex.wifiVisuals.client.modules.hud.FloatingHud island() {
        var f = com.lannevex.wifiVisuals.client.modules.hud.FloatingHud.get();
        return f != null && f.isEnabled() ? f : null;
    }

    /**
     * Returns the animated value for the id, moving toward 1 or 0.
     */
    private float anim(String id, boolean on) {
        return anims.computeIfAbsent(id, k -> new Anim(0, 14)).to(on ? 1 : 0);
    }

    /**
     * Resolves the element's position against the current screen size, so anchored elements follow
     * a resize.
     */
    private float x(HudModule h) {
        return h.screenX(field_22789);
    }

    private float y(HudModule h) {
        return h.screenY(field_22790);
    }

    /**
     * A half-open test, so a zero-size box never matches. A null box is treated as absent.
     */
    private static boolean in(float[] r, double x, double y) {
        return r != null && x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    /**
     * Writes into the caller's array, so the drawer reuses its five boxes instead of allocating
     * new ones each frame.
     */
    private static float[] box(float[] r, float x, float y, float w, float h) {
        r[0] = x;
        r[1] = y;
        r[2] = x + w;
        r[3] = y + h;
        return r;
    }

    /**
     * Uses last frame's panel rectangle and is false while the panel is collapsed.
     */
    private boolean overList(double x, double y) {
        return listShown && x >= listX && x < listX + listW && y >= listY && y < listY + listH;
    }

    private boolean overDockButton(double x, double y) {
        return !listShown && in(dockBox, x, y);
    }

    /**
     * True anywhere the editor draws its own UI. Picking on the canvas and scaling with the wheel
     * ignore the pointer there.
     */
    private boolean overUi(double x, double y) {
        return overList(x, y) || overDockButton(x, y) || in(drawerBox, x, y) || in(hintBox, x, y);
    }

    /**
     * The hit area is the element grown by 2 px on each side, the same rectangle the outline is
     * drawn around.
     */
    private HudModule elementAt(double x, double y) {
        if (overUi(x, y)) return null;
        List<HudModule> list = elements();
        for (int i = list.size() - 1; i >= 0; i--) {
            HudModule h = list.get(i);
            if (Ui.hover(x, y, x(h) - 2, y(h) - 2, h.scaledWidth() + 4, h.scaledHeight() + 4)) return h;
        }
        return null;
    }

    /**
     * Left empty. The dim layer and grid come from drawBackdrop, called from the frame method.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Draws one frame, back to front: the backdrop, the elements with their outlines and name
     * tags, the pulled element, the island labels, the snap guides, then the panel, drawer and
     * hints. The tooltip is drawn last, above everything.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        backdrop(ctx, mouseX, mouseY, delta);
        Ui.resetState();
        mx = mouseX;
        my = mouseY;
        float e = Easing.outCubic(open.to(1));
        // The drawer's toggle can disable the selected element without going through hideElement,
        // so the selection is dropped here.
        if (selected != null && !selected.isEnabled()) selected = null;

        drawBackdrop(ctx, e);

        float td = field_22787 != null ? Mc.tickDelta() : 0f;
        int a0 = Theme.accent(0);

        var island = island();
        // The island part the dragged element would fill. It is null unless an element other than
        // the island itself is being dragged while the island is enabled, and partFor can also
        // give null for an element the island cannot hold.
        String dockKey = dragging != null && island != null && dragging != island
                ? com.lannevex.wifiVisuals.client.modules.hud.FloatingHud.partFor(dragging) : null;
        String pullKey = pulling != null ? com.lannevex.wifiVisuals.client.modules.hud.FloatingHud.partFor(pulling) : null;
        // Only checked while something could dock or is being pulled, so the island test is
        // skipped otherwise.
        boolean overIsland = island != null && (dockKey != null || pullKey != null)
                && island.over(mx, my, field_22789, field_22790, ISLAND_MARGIN);
        String hoverKey = null;
        // While no gesture runs, this finds the island part under the pointer that holds an
        // element. That element can then be pulled out.
        if (island != null && dragging == null && pulling == null && !overUi(mx, my)) {
            String k = island.partAt(mx, my, field_22789, field_22790);
            if (k != null && island.heldBy(k) != null) hoverKey = k;
        }
        if (island != null) {
            // The island is told each frame which part would take the drop (only while over it),
            // whether a dock drag is live, which part is being pulled, whether it is away from the
            // island, and which part is hovered.
            island.editorState(dockKey != null && overIsland ? dockKey : null, dockKey != null,
                    pullKey, pullKey != null && !overIsland, hoverKey);
        }
        float sk = Easing.smooth(sink.to(dockKey != null && overIsland ? 1 : 0));
        float lk = Easing.smooth(lift.to(pullKey != null && !overIsland ? 1 : 0));

        // Hover is shown only when no gesture is running, so the outline does not jump to other
        // elements under a drag.
        HudModule hovered = dragging == null && pulling == null && rowPress == null && !headPress && hoverKey == null
                ? elementAt(mx, my) : null;
        List<HudModule> tags = new ArrayList<>();
        List<Float> tagA = new ArrayList<>();
        for (HudModule h : elements()) {
            boolean drag = h == dragging;
            // Over the island, the dragged element shrinks around the pointer. At sk = 1 it is
            // drawn at 0.65 scale and 0.3 alpha.
            if (drag && sk > 0.001f) {
                Ui.push(ctx);
                Ui.translate(ctx, mx, my);
                Ui.scale(ctx, 1f - 0.35f * sk);
                Ui.translate(ctx, -mx, -my);
                Ui.pushAlpha(1f - 0.7f * sk);
                HudManager.drawElement(ctx, h, td, field_22789, field_22790, true);
                Ui.popAlpha();
                Ui.pop(ctx);
            } else {
                HudManager.drawElement(ctx, h, td, field_22789, field_22790, true);
            }

            // Hover and selection are both counted as on for the hover animation, so a selected
            // element keeps its fill.
            boolean sel = h == selected || drag;
            float hv = anim("el:" + h.id, h == hovered || sel);
            float sv = anim("el:" + h.id + ":s", sel);
            float bx = x(h) - 2, by = y(h) - 2, bw = h.scaledWidth() + 4, bh = h.scaledHeight() + 4;
            // The dragged element's outline fades out as it sinks into the island.
            Ui.pushAlpha(drag ? 1f - sk : 1f);
            if (hv > 0.01f) Ui.rect(ctx, bx, by, bw, bh, 3, Colors.withAlpha(a0, 0.06f * hv + 0.05f * sv));
            if (sv > 0.01f) Ui.stroke(ctx, bx, by, bw, bh, 3, 0.6f, Colors.withAlpha(a0, 0.7f * sv));
            // The corner length is at most 6 and at most a third of the shorter side. For an
            // element of 10 by 5, the box is 14 by 9 and the corners are 3 long.
            brackets(ctx, bx, by, bw, bh, Math.min(6, Math.min(bw, bh) / 3), Colors.lerp(0x66FFFFFF, a0, hv));
            Ui.popAlpha();
            // Name tags are collected while drawing but drawn later, and none are shown during a
            // pull.
            if (hv > 0.01f && pulling == null) {
                tags.add(h);
                tagA.add(hv * (drag ? 1f - sk : 1f));
            }
        }

        // The pulled element is centred on the pointer and clamped to the screen every frame. For
        // a width of 40 at mx = 10, px = max(0, min(width - 40, -10)) = 0.
        if (pulling != null) {
            float w = pulling.scaledWidth(), hh = pulling.scaledHeight();
            float px = Math.max(0, Math.min(field_22789 - w, mx - w / 2)), py = Math.max(0, Math.min(field_22790 - hh, my - hh / 2));
            pulling.setScreenPos(px, py, field_22789, field_22790);
            // The element is drawn only once it is away from the island, growing from 0.6 scale
            // and fading in with lift.
            if (lk > 0.01f) {
                float cx = px + w / 2, cy = py + hh / 2;
                Ui.push(ctx);
                Ui.translate(ctx, cx, cy);
                Ui.scale(ctx, 0.6f + 0.4f * lk);
                Ui.translate(ctx, -cx, -cy);
                Ui.pushAlpha(lk);
                HudManager.drawElement(ctx, pulling, td, field_22789, field_22790, true);
                brackets(ctx, px - 2, py - 2, w + 4, hh + 4, 6, a0);
                Ui.popAlpha();
                Ui.pop(ctx);
            }
        }
        // Tags go after all elements, so no element covers them.
        for (int i = 0; i < tags.size(); i++) tag(ctx, tags.get(i), tagA.get(i));

        if (island != null) {
            if (hoverKey != null) {
                // The label and bounds are refreshed only while a part is hovered. The fade-out
                // then reuses the last ones.
                lastPartLabel = island.heldBy(hoverKey).displayName() + "  ·  " + Lang.get("wifi.ui.hud_pull_out");
                lastPartBounds = island.partBounds(hoverKey, field_22789, field_22790);
            }
            float pl = partLabel.to(hoverKey != null ? 1f : 0f);
            if (pl > 0.01f && lastPartBounds != null) {
                plainTag(ctx, lastPartLabel, lastPartBounds[0], lastPartBounds[1], lastPartBounds[3], pl);
            }
            // "Drop in" appears above the island while a dockable drag is over it.
            float dl = dropLabel.to(dockKey != null && overIsland ? 1f : 0f);
            if (dl > 0.01f) {
                plainTag(ctx, Lang.get("wifi.ui.hud_drop_in"), island.screenX(field_22789), island.screenY(field_22790),
                        island.scaledHeight(), dl);
            }
        }

        // Dashed guides: 4 px dashes every 7 px across the whole screen. They fade as the element
        // sinks into the island.
        if (dragging != null) {
            int gc = Colors.withAlpha(a0, 0.9f * (1 - sk));
            if (!Float.isNaN(guideX)) for (float yy = 0; yy < field_22790; yy += 7) Ui.rect(ctx, guideX - 0.4f, yy, 0.8f, 4, 0, gc);
            if (!Float.isNaN(guideY)) for (float xx = 0; xx < field_22789; xx += 7) Ui.rect(ctx, xx, guideY - 0.4f, 4, 0.8f, 0, gc);
        }

        // The panel, drawer and hints share the opening fade. The tooltip is drawn outside it, at
        // full alpha.
        Ui.pushAlpha(e);
        dockAndDrawer(ctx);
        hints(ctx);
        Ui.popAlpha();
        tooltip(ctx);
    }

    /**
     * A dim layer, grid lines every 16 px with every fourth one (64 px) brighter, shaded top and
     * bottom bands, and a small centre cross, all scaled by the opening fade.
     */
    private void drawBackdrop(class_332 ctx, float e) {
        Ui.rect(ctx, 0, 0, field_22789, field_22790, 0, Colors.withAlpha(0x05060A, 0.30f * e));
        Ui.pushAlpha(e);
        for (int i = 1; i * 16 < field_22789; i++) Ui.rect(ctx, i * 16 - 0.3f, 0, 0.6f, field_22790, 0, i % 4 == 0 ? 0x0FFFFFFF : 0x07FFFFFF);
        for (int i = 1; i * 16 < field_22790; i++) Ui.rect(ctx, 0, i * 16 - 0.3f, field_22789, 0.6f, 0, i % 4 == 0 ? 0x0FFFFFFF : 0x07FFFFFF);
        Ui.gradV(ctx, 0, 0, field_22789, 48, 0, 0x50000000, 0);
        Ui.gradV(ctx, 0, field_22790 - 48, field_22789, 48, 0, 0, 0x50000000);
        Ui.rect(ctx, field_22789 / 2f - 0.4f, field_22790 / 2f - 6, 0.8f, 12, 0, 0x41FFFFFF);
        Ui.rect(ctx, field_22789 / 2f - 6, field_22790 / 2f - 0.4f, 12, 0.8f, 0, 0x41FFFFFF);
        Ui.popAlpha();
    }

    /**
     * Draws four L-shaped corners of thickness 0.8. Each vertical arm starts or ends one thickness
     * short, so it does not overlap its horizontal arm.
     */
    private static void brackets(class_332 ctx, float x, float y, float w, float h, float len, int col) {
        float t = 0.8f;
        Ui.rect(ctx, x, y, len, t, 0, col);
        Ui.rect(ctx, x, y + t, t, len - t, 0, col);
        Ui.rect(ctx, x + w - len, y, len, t, 0, col);
        Ui.rect(ctx, x + w - t, y + t, t, len - t, 0, col);
        Ui.rect(ctx, x, y + h - t, len, t, 0, col);
        Ui.rect(ctx, x, y + h - len, t, len - t, 0, col);
        Ui.rect(ctx, x + w - len, y + h - t, len, t, 0, col);
        Ui.rect(ctx, x + w - t, y + h - len, t, len - t, 0, col);
    }

    /**
     * The tag shows the live position while the element is dragged and its scale otherwise, so a
     * scale of 1.25 shows "125%". It sits 3 px above the outline, flips below the element when it
     * would start above y = 2, and is kept 2 px inside the screen horizontally.
     */
    private void tag(class_332 ctx, HudModule h, float a) {
        String name = h.displayName();
        String info = dragging == h ? Math.round(x(h)) + ", " + Math.round(y(h)) : Math.round(h.scale.f() * 100) + "%";
        float tw = Ui.width(Fonts.BOLD, name, 6.2f), iw = Ui.width(Fonts.REGULAR, info, 6.2f);
        // 12 px before the name for the dot, a 5 px gap, and 6 px after the info.
        float pw = 12 + tw + 5 + iw + 6, ph = 11;
        float px = Math.max(2, Math.min(field_22789 - pw - 2, x(h) - 2));
        float py = y(h) - 2 - ph - 3;
        if (py < 2) py = y(h) + h.scaledHeight() + 5;
        Ui.pushAlpha(a);
        Ui.rect(ctx, px, py, pw, ph, 3.5f, 0xF00E0E12);
        Ui.stroke(ctx, px, py, pw, ph, 3.5f, 0.6f, Colors.withAlpha(Theme.accent(0), 0.5f));
        Ui.circle(ctx, px + 6.5f, py + ph / 2, 1.8f, Theme.accent(0));
        Ui.textMid(ctx, Fonts.BOLD, name, px + 11, py + ph / 2, 6.2f, 0xFFF4F4F5);
        Ui.textMid(ctx, Fonts.REGULAR, info, px + 11 + tw + 5, py + ph / 2, 6.2f, 0xFF8F8F97);
        Ui.popAlpha();
    }

    /**
     * Uses the same placement rules as tag, for a single bold label. The 17 is the 11 px lead
     * before the text plus 6 px after it.
     */
    private void plainTag(class_332 ctx, String text, float x, float y, float h, float a) {
        float pw = Ui.width(Fonts.BOLD, text, 6.2f) + 17, ph = 11;
        float px = Math.max(2, Math.min(field_22789 - pw - 2, x - 2));
        float py = y - 2 - ph - 3;
        if (py < 2) py = y + h + 5;
        Ui.pushAlpha(a);
        Ui.rect(ctx, px, py, pw, ph, 3.5f, 0xF00E0E12);
        Ui.stroke(ctx, px, py, pw, ph, 3.5f, 0.6f, Colors.withAlpha(Theme.accent(0), 0.5f));
        Ui.circle(ctx, px + 6.5f, py + ph / 2, 1.8f, Theme.accent(0));
        Ui.textMid(ctx, Fonts.BOLD, text, px + 11, py + ph / 2, 6.2f, 0xFFF4F4F5);
        Ui.popAlpha();
    }

    /**
     * Sums the area of the elements that falls inside the strip the panel would take on that side:
     * 162 px wide (M + DOCK_W + 4) and up to 338 px tall. An element 100 by 20 fully inside the
     * left strip adds 2000.
     */
    private float covered(boolean right) {
        float x1 = right ? field_22789 - M - DOCK_W - 4 : 0, x2 = right ? field_22789 : M + DOCK_W + 4, y2 = Math.min(field_22790, 338);
        float sum = 0;
        for (HudModule h : elements()) {
            float ox = Math.max(0, Math.min(x2, x(h) + h.scaledWidth()) - Math.max(x1, x(h)));
            float oy = Math.max(0, Math.min(y2, y(h) + h.scaledHeight()) - Math.max(0, y(h)));
            sum += ox * oy;
        }
        return sum;
    }

    /**
     * Places the panel and drawer for this frame, then draws the drawer, the collapsed button and
     * the full panel as the hide animation requires.
     */
    private void dockAndDrawer(class_332 ctx) {
        // The deck starts on the clear side, without giving up a choice made before.
        if (!sideChosen) {
            sideChosen = true;
            // The panel goes to the right only when the left strip is more covered, so a tie stays
            // left. A stored side or position is never overridden.
            if (!dockSet && Float.isNaN(dockX)) dockRight = covered(false) > covered(true);
        }
        float he = Easing.inOutCubic(hide.to(dockHidden ? 1 : 0));

        List<HudModule> mods = sorted();
        // For example, 6 modules give 244. The result is at least 110 and at most the screen
        // height minus both margins.
        listH = Math.max(110, Math.min(field_22790 - M * 2, HEAD_H + mods.size() * ROW_H + 4 + FOOT_H));
        float baseX = Float.isNaN(dockX) ? (dockRight ? field_22789 - M - DOCK_W : M) : dockX;
        float baseY = Float.isNaN(dockX) ? M : dockY;
        // Keeps the panel 2 px inside the screen even when a stored position came from a larger
        // window.
        baseX = Math.max(2, Math.min(field_22789 - DOCK_W - 2, baseX));
        baseY = Math.max(2, Math.min(field_22790 - listH - 2, baseY));
        // The side is taken from the panel's centre, so a freely placed panel opens its drawer
        // toward the middle of the screen.
        boolean right = baseX + DOCK_W / 2 > field_22789 / 2f;
        // While hiding, the panel slides up to 24 px outward as it fades.
        listX = baseX + (right ? 1 : -1) * 24 * he;
        listY = baseY;
        // Uses the raw hide value, so input switches between panel and button halfway through the
        // animation.
        listShown = hide.get() < 0.5f;

        // Cleared every frame, so a drawer that is no longer drawn stops blocking the canvas.
        drawerBox = null;
        float k = drawerOpen.to(drawer != null ? 1 : 0);
        if (drawer != null) drawerShown = drawer;
        // The closing drawer keeps drawing its last module until the animation falls below 0.005.
        if (drawer == null && k < 0.005f) drawerShown = null;
        if (drawerShown != null && k > 0.005f) {
            float so = Easing.inOutCubic(k);
            drawerW = DRAWER_W;
            // The drawer height stays between 180 and the screen height minus the margins.
            drawerH = drawerHeight.to(Math.max(180, Math.min(field_22790 - M * 2, natural)));
            // The drawer sits 8 px from the panel, on its inner side. As the panel hides, it
            // slides to the screen edge, and while opening it starts 30 px further out.
            float inner = right ? listX - 8 - drawerW : listX + DOCK_W + 8;
            float edge = right ? field_22789 - M - drawerW : M;
            drawerX = inner + (edge - inner) * he + (right ? 1 : -1) * (1 - so) * 30;
            drawerY = Math.max(M, Math.min(field_22790 - M - drawerH, baseY));
            // Faded to 35% during an element drag, so it does not hide the canvas below.
            Ui.pushAlpha(Math.min(1, k * 1.5f) * (dragging != null ? 0.35f : 1));
            drawDrawer(ctx, drawerShown, drawerX, drawerY, drawerW, drawerH);
            Ui.popAlpha();
            drawerBox = new float[]{drawerX, drawerY, drawerX + drawerW, drawerY + drawerH};
        }

        // The button and the panel are both drawn while the hide animation crosses between them.
        if (he > 0.01f) dockButton(ctx, mods, right, he);
        if (he < 0.99f) {
            Ui.pushAlpha(1 - he);
            dock(ctx, mods, right);
            Ui.popAlpha();
        }
    }

    /** The glass window the panels share. */
    private static void window(class_332 ctx, float x, float y, float w, float h, float r) {
        // The opacity never falls below 0.62: a theme opacity of 0.2 gives 0.95 * 0.6 + 0.05, and
        // 1 gives 1.
        DeckStyle.glass(ctx, x, y, w, h, r, 0.95f * Math.max(0.6f, Theme.glassOpacity()) + 0.05f, 1);
    }

    /** The little accent badge beside the title. */
    private static void emblem(class_332 ctx, float cx, float cy, float s) {
        Ui.shadow(ctx, cx - s / 2, cy - s / 2, s, s, s * 0.3f, 4, Colors.withAlpha(Theme.accent(0), 0.35f));
        Ui.rect4(ctx, cx - s / 2, cy - s / 2, s, s, s * 0.3f,
                Theme.accent(0), Theme.accent(0.25f), Theme.accent(0.5f), Theme.accent(0.25f));
        Ui.icon(ctx, "layers", cx - s * 0.3f, cy - s * 0.3f, s * 0.6f, 0xFF061F1E);
    }

    /**
     * Draws the full panel and records listTop, listBottom and rowOrder, which rowAt and the wheel
     * handler rely on.
     */
    private void dock(class_332 ctx, List<HudModule> mods, boolean right) {
        float x = listX, y = listY, dw = listW, dh = listH;
        window(ctx, x, y, dw, dh, 12);

        // The header hover leaves out the right 50 px, where its buttons sit, and stays lit while
        // the header is being dragged.
        float hhv = anim("dock:head",
                listShown && com.lannevex.wifiVisuals.client.render.ui.Ui.hover(mx, my, x, y, dw - 50, HEAD_H)
                || headPress && headMoved);
        if (hhv > 0.01f) Ui.rect(ctx, x + 3, y + 3, dw - 6, HEAD_H - 6, 9, Colors.withAlpha(0xFFFFFF, 0.035f * hhv));
        emblem(ctx, x + 18, y + HEAD_H / 2, 15);
        Ui.textMid(ctx, Fonts.BOLD, Lang.get("wifi.ui.hud_title"), x + 31, y + HEAD_H / 2 - 4, 8.6f, 0xFFF4F4F5);
        long shown = mods.stream().filter(com.lannevex.wifiVisuals.client.core.module.Module::isEnabled).count();
        Ui.textMid(ctx, Fonts.REGULAR, Lang.get("wifi.ui.hud_shown", shown, mods.size()), x + 31, y + HEAD_H / 2 + 6, 6f, 0xFF8F8F97);
        float bx = x + dw - 20;
        // These button positions must match the hit tests in onMouseDown: listX + listW - 20, and
        // 15 px further left, each 14 px square.
        headButton(ctx, "dock:fold", bx, y + HEAD_H / 2 - 7, "eye_off");
        headButton(ctx, "dock:side", bx - 15, y + HEAD_H / 2 - 7, right ? "chevron_left" : "chevron_right");
        Ui.rect(ctx, x + 10, y + HEAD_H - 1, dw - 20, 0.6f, 0, 0x13FFFFFF);

        listTop = y + HEAD_H + 3;
        listBottom = y + dh - FOOT_H;
        float lh = listBottom - listTop;
        // With 6 rows and 200 px of room, the content is 158, so maxScroll is 0 and the target is
        // clamped to 0.
        float content = mods.size() * ROW_H + 2;
        float maxScroll = Math.max(0, content - lh);
        listScrollTarget = Math.max(0, Math.min(maxScroll, listScrollTarget));
        // The shown scroll moves toward the target by a step proportional to Frame.delta(), capped
        // at the full distance.
        listScroll += (listScrollTarget - listScroll) * Math.min(1, com.lannevex.wifiVisuals.client.core.util.Frame.delta() * 16);

        // Every module is added, including rows culled below, so the index math in rowAt stays
        // valid.
        rowOrder.clear();
        Ui.pushScissor(ctx, x, listTop, dw, lh);
        float ry = listTop - listScroll;
        for (HudModule m : mods) {
            rowOrder.add(m);
            // Rows outside the visible area are not drawn but still take their space.
            if (ry + ROW_H >= listTop && ry <= listBottom) row(ctx, m, x + 5, ry, dw - 10);
            ry += ROW_H;
        }
        Ui.popScissor(ctx);
        if (maxScroll > 0.5f) {
            float track = lh - 4;
            // The thumb is sized by the visible share but never under 14 px. With 200 px of list
            // and 300 of content, the track is 196 and the thumb about 131.
            float thumb = Math.max(14, track * lh / content);
            Ui.rect(ctx, x + dw - 5, listTop + 2 + (track - thumb) * (listScroll / maxScroll), 2.2f, thumb, 1.1f, 0x30FFFFFF);
        }

        float fy = y + dh - FOOT_H;
        Ui.rect(ctx, x + 10, fy, dw - 20, 0.6f, 0, 0x13FFFFFF);
        Ui.textCenter(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, Lang.get("wifi.ui.hud_dock_hint"), 5.6f, dw - 16), x + dw / 2, fy + 9, 5.6f, 0xFF5E5E66);
        // The footer is split between two buttons: (150 - 25) / 2 = 62.5 px each with a 5 px gap,
        // matching the hit tests in onMouseDown.
        float half = (dw - 20 - 5) / 2f;
        button(ctx, "dock:reset", "refresh", Lang.get("wifi.ui.hud_reset"), x + 10, fy + 17, half, 18, false);
        button(ctx, "dock:done", "check", Lang.get("wifi.ui.done"), x + 15 + half, fy + 17, half, 18, true);

        // During an element drag the whole panel turns into a drop zone for hiding, tinted more
        // strongly while the pointer is over it.
        if (dragging != null) {
            float dv = anim("dock:drop", overList(mx, my));
            Ui.rect(ctx, x + 3, y + 3, dw - 6, dh - 6, 10, Colors.withAlpha(0xFF5370, 0.05f + 0.14f * dv));
            Ui.stroke(ctx, x + 3, y + 3, dw - 6, dh - 6, 10, 0.75f, Colors.withAlpha(0xFF5370, 0.25f + 0.6f * dv));
            if (dv > 0.01f && dh > HEAD_H) {
                Ui.pushAlpha(dv);
                Ui.rect(ctx, x + dw / 2 - 44, y + dh / 2 - 16, 88, 32, 8, 0xF0121218);
                Ui.icon(ctx, "close", x + dw / 2 - 5, y + dh / 2 - 12, 10, 0xFFFF5370);
                Ui.textCenter(ctx, Fonts.BOLD, Lang.get("wifi.ui.hud_drop_hide"), x + dw / 2, y + dh / 2 + 7, 6.4f, 0xFFF4F4F5);
                Ui.popAlpha();
            }
        }
    }

    /**
     * The collapsed form: a pill as wide as its label plus 30 px, aligned to the panel's right
     * edge when the panel is on the right.
     */
    private void dockButton(class_332 ctx, List<HudModule> mods, boolean right, float he) {
        long shown = mods.stream().filter(com.lannevex.wifiVisuals.client.core.module.Module::isEnabled).count();
        String label = Lang.get("wifi.ui.hud_title") + "  " + shown + "/" + mods.size();
        float bw = 30 + Ui.width(Fonts.BOLD, label, 6.6f);
        float bh = 20;
        float bx = Math.max(2, Math.min(field_22789 - bw - 2, right ? listX + DOCK_W - bw : listX));
        float by = listY;
        // Recorded for overDockButton and for the hint bar's placement.
        dockBox = new float[]{bx, by, bx + bw, by + bh};
        float hv = anim("dock:open", com.lannevex.wifiVisuals.client.render.ui.Ui.hover(mx, my, bx, by, bw, bh));
        Ui.pushAlpha(he);
        window(ctx, bx, by, bw, bh, 7);
        if (hv > 0.01f) Ui.rect(ctx, bx, by, bw, bh, 7, Colors.withAlpha(0xFFFFFF, 0.06f * hv));
        emblem(ctx, bx + 11, by + bh / 2, 11);
        Ui.textMid(ctx, Fonts.BOLD, label, bx + 21, by + bh / 2, 6.6f, 0xFFD4D4D8);
        Ui.popAlpha();
    }

    /**
     * "eye_off" is drawn as the eye icon with a diagonal stroke across it.
     */
    private void headButton(class_332 ctx, String id, float x, float y, String icon) {
        float hv = anim(id, listShown && com.lannevex.wifiVisuals.client.render.ui.Ui.hover(mx, my, x, y, 14, 14));
        if (hv > 0.01f) Ui.rect(ctx, x, y, 14, 14, 4, Colors.withAlpha(0xFFFFFF, 0.08f * hv));
        int col = Colors.lerp(0xFF8F8F97, 0xFFF4F4F5, hv);
        if (icon.equals("eye_off")) {
            Ui.icon(ctx, "eye", x + 2.5f, y + 2.5f, 9, col);
            Ui.line(ctx, x + 3, y + 11, x + 11, y + 3, 1, col);
        } else {
            Ui.icon(ctx, icon, x + 2.5f, y + 2.5f, 9, col);
        }
    }

    /**
     * The icon (8 px) and the label, 4 px apart, are centred together inside the button.
     */
    private void button(class_332 ctx, String id, String icon, String label, float x, float y, float bw, float bh, boolean primary) {
        float hv = anim(id, com.lannevex.wifiVisuals.client.render.ui.Ui.hover(mx, my, x, y, bw, bh));
        int fg;
        if (primary) {
            if (hv > 0.01f) Ui.shadow(ctx, x, y, bw, bh, 6, 7, Colors.withAlpha(Theme.accent(0), 0.4f * hv));
            Ui.gradH(ctx, x, y, bw, bh, 6,
                    Colors.mixWhite(Theme.accent(0), 0.12f * hv), Colors.mixWhite(Theme.accent(0.5f), 0.12f * hv));
            fg = 0xFF061F1E;
        } else {
            Ui.rect(ctx, x, y, bw, bh, 6, Colors.lerp(0x0EFFFFFF, 0x1BFFFFFF, hv));
            Ui.stroke(ctx, x, y, bw, bh, 6, 0.6f, 0x15FFFFFF);
            fg = Colors.lerp(0xFFD4D4D8, 0xFFF4F4F5, hv);
        }
        float cw = 12 + Ui.width(Fonts.BOLD, label, 6.6f);
        float cx = x + (bw - cw) / 2;
        Ui.icon(ctx, icon, cx, y + (bh - 8) / 2, 8, fg);
        Ui.textMid(ctx, Fonts.BOLD, label, cx + 12, y + bh / 2, 6.6f, fg);
    }

    /**
     * Names the anchor reported by the module. Values 0 to 5 have their own labels, and any other
     * value reads as centre.
     */
    private static String where(HudModule m) {
        return Lang.get(switch (m.anchor()) {
            case 0 -> "wifi.ui.where_top_left";
            case 1 -> "wifi.ui.where_top_right";
            case 2 -> "wifi.ui.where_bottom_left";
            case 3 -> "wifi.ui.where_bottom_right";
            case 4 -> "wifi.ui.where_top";
            case 5 -> "wifi.ui.where_bottom";
            default -> "wifi.ui.where_center";
        });
    }

    /**
     * Draws one list row: the icon tile, the name, a status line and a gear button shown on hover
     * or while its drawer is open.
     */
    private void row(class_332 ctx, HudModule m, float x, float y, float rw) {
        String id = "row:" + m.id;
        // Rows scrolled partly outside the list still have geometry, so hover also requires the
        // pointer to be inside the list area.
        boolean inList = my >= listTop && my < listBottom;
        boolean hover = listShown && inList && com.lannevex.wifiVisuals.client.render.ui.Ui.hover(mx, my, x, y + 1, rw, ROW_H - 2);
        float hv = anim(id, hover);
        boolean on = m.isEnabled();
        float ot = anim(id + ":on", on);
        boolean isOpen = drawer == m;
        float opv = anim(id + ":open", isOpen);

        if (hv > 0.01f || opv > 0.01f)
            Ui.rect(ctx, x, y + 1, rw, ROW_H - 2, 7, Colors.withAlpha(0xFFFFFF, 0.05f * opv + 0.045f * hv));
        if (opv > 0.01f) Ui.rect(ctx, x + 1, y + 7, 2, ROW_H - 14, 1, Colors.withAlpha(Theme.accent(0), opv));

        // Icon tile: an accent gradient fades in while the element is shown.
        float tx = x + 6, ty = y + 4;
        Ui.rect(ctx, tx, ty, 18, 18, 5, 0x11FFFFFF);
        if (ot > 0.01f) {
            Ui.pushAlpha(ot);
            Ui.gradH(ctx, tx, ty, 18, 18, 5, Theme.accent(0), Theme.accent(0.5f));
            Ui.popAlpha();
        }
        if (ot < 0.99f) Ui.stroke(ctx, tx, ty, 18, 18, 5, 0.6f, Colors.withAlpha(0xFFFFFF, 0.08f * (1 - ot)));
        // The icon grows by up to 10% on hover.
        float is = 10 * (1 + 0.1f * hv);
        Ui.icon(ctx, m.icon, tx + 9 - is / 2, ty + 9 - is / 2, is, Colors.lerp(0xFF5E5E66, 0xFF061F1E, ot));

        float nx = tx + 25;
        boolean inIsland = com.lannevex.wifiVisuals.client.modules.hud.FloatingHud.holds(m);
        // The name is cut 24 px short of the row's right edge to leave room for the gear.
        Ui.textMid(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, m.displayName(), 7, rw - (nx - x) - 24),
                nx, y + ROW_H / 2 - 4, 7, Colors.lerp(0xFF8F8F97, 0xFFF4F4F5, Math.max(ot, hv * 0.4f)));
        // The status line reads hidden first, then held by the floating island, else the anchor
        // and the scale percentage.
        String sub = !on ? Lang.get("wifi.ui.hud_hidden_row")
                : inIsland ? Lang.get("wifi.module.floating_hud")
                : where(m) + "  ·  " + Math.round(m.scale.f() * 100) + "%";
        Ui.textMid(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, sub, 5.6f, rw - (nx - x) - 24),
                nx, y + ROW_H / 2 + 5, 5.6f, on ? 0xFF8F8F97 : 0xFF5E5E66);

        float sv = Math.max(hv, opv);
        if (sv > 0.01f) {
            // The gear sits 21 px from the right edge. onMouseDown treats x from rx + rw - 21 up
            // to rx + rw - 5 as the gear.
            float bx = x + rw - 21, by = y + 5;
            boolean sh = listShown && inList && com.lannevex.wifiVisuals.client.render.ui.Ui.hover(mx, my, bx, by, 16, 16);
            Ui.pushAlpha(sv);
            if (sh || isOpen) Ui.rect(ctx, bx, by, 16, 16, 5, isOpen ? Colors.withAlpha(Theme.accent(0), 0.22f) : 0x15FFFFFF);
            Ui.icon(ctx, "gear", bx + 3.5f, by + 3.5f, 9, isOpen ? Theme.accent(0.5f) : sh ? 0xFFF4F4F5 : 0xFF8F8F97);
            Ui.popAlpha();
        }
    }

    /**
     * Inverts the row layout. With listTop 100 and a scroll of 10, a press at y = 150 gives
     * floor(60 / 26) = 2, the third row.
     */
    private HudModule rowAt(double x, double y) {
        if (!listShown || y < listTop || y >= listBottom || x < listX + 5 || x >= listX + listW - 5) return null;
        int i = (int) Math.floor((y - listTop + listScroll) / ROW_H);
        return i >= 0 && i < rowOrder.size() ? rowOrder.get(i) : null;
    }

    /**
     * Opens the settings drawer for a module, or closes it when that module is already open, and
     * builds its setting groups.
     */
    private void openSettings(com.lannevex.wifiVisuals.client.core.module.Module m) {
        if (drawer == m) {
            drawer = null;
            ClickGuiScreen.click(false);
            return;
        }
        drawer = m;
        // Only an enabled HUD module becomes selected, since hidden ones are not on the canvas.
        if (m instanceof HudModule h && h.isEnabled()) selected = h;
        // Scroll and key listening start fresh for each module.
        bodyScrollTarget = 0;
        bodyScroll = 0;
        listening = false;

        groups.clear();
        // A setting with a section starts a new group; the rest follow the group before them.
        Group g = null;
        for (Setting<?> st : m.settings()) {
            if (g == null || st.section() != null) {
                g = new Group(st.section() != null ? Lang.get(st.section()) : Lang.get("wifi.ui.main"));
                groups.add(g);
            }
            DeckRows.Row row = DeckRows.of(st);
            if (row != null) g.rows.add(row);
        }
        // Groups whose settings produced no row from DeckRows.of are removed.
        groups.removeIf(gr -> gr.rows.isEmpty());
        // Groups start at their final visibility instead of fading in when the drawer opens.
        for (Group gr : groups) {
            boolean any = false;
            for (DeckRows.Row r : gr.rows) any |= r.visible();
            gr.show.snap(any ? 1 : 0);
        }
        ClickGuiScreen.click(true);
    }

    /**
     * Does nothing when no drawer is open, so escape can call it safely before deciding to close
     * the screen.
     */
    private void closeDrawer() {
        if (drawer != null) {
            drawer = null;
            listening = false;
            ClickGuiScreen.click(false);
        }
    }

    /**
     * Lays out and draws the drawer: the title and close button, up to two description lines, the
     * enable and key rows, the setting groups in a scrolled body, and a footer of reset buttons.
     * It also records every hit box the press handler checks.
     */
    private void drawDrawer(class_332 ctx, com.lannevex.wifiVisuals.client.core.module.Module m, float x, float y, float w, float h) {
        window(ctx, x, y, w, h, 14);

        float tx = x + 16;
        Ui.textMid(ctx, Fonts.BOLD, Ui.ellipsize(Fonts.BOLD, m.displayName(), 9, w - 60), tx, y + 22, 9, 0xFFF4F4F5);
        // The close box is recorded before it is used, so its own hover check reads this frame's
        // box.
        box(dClose, x + w - 32, y + 12, 20, 20);
        float chv = anim("drawer:close", in(dClose, mx, my));
        if (chv > 0.01f) Ui.rect(ctx, x + w - 32, y + 12, 20, 20, 6, Colors.withAlpha(0xFFFFFF, 0.08f * chv));
        Ui.push(ctx);
        Ui.translate(ctx, x + w - 22, y + 22);
        // The close icon turns up to 90 degrees as the hover rises.
        Ui.rotate(ctx, (float) Math.toRadians(90 * Easing.inOutCubic(chv)));
        Ui.icon(ctx, "close", -4.5f, -4.5f, 9, Colors.lerp(0xFF8F8F97, 0xFFF4F4F5, chv));
        Ui.pop(ctx);

        float dy = y + 36;
        List<String> lines = Ui.wrap(Fonts.REGULAR, m.description(), 6.2f, w - 32);
        // At most two lines are shown. When there are more, the second line is joined with the
        // third and cut to fit.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            String l = lines.get(i);
            if (i == 1 && lines.size() > 2) l = Ui.ellipsize(Fonts.REGULAR, l + " " + lines.get(2), 6.2f, w - 32);
            Ui.textMid(ctx, Fonts.REGULAR, l, tx, dy, 6.2f, 0xFF8F8F97);
            dy += 9;
        }

        float top = dy + 4;
        Ui.rect(ctx, x + 16, top, w - 32, 0.6f, 0, 0x13FFFFFF);
        top += 6;
        float footH = 34;
        bodyTop = top;
        bodyBottom = y + h - footH;
        float bodyH = bodyBottom - bodyTop;
        // Uses the same easing step as the panel's list.
        bodyScroll += (bodyScrollTarget - bodyScroll) * Math.min(1, Frame.delta() * 16);

        Ui.pushScissor(ctx, x, bodyTop, w, bodyH);
        boolean inBody = com.lannevex.wifiVisuals.client.render.ui.Ui.hover(mx, my, x, bodyTop, w, bodyH);
        // Hover is off while a setting row is being dragged. That row still renders as active
        // through isDragging.
        boolean allowHover = inBody && dragRow == null;
        float rx = x + 16, rw = w - 32;
        float ry = bodyTop + 2 - bodyScroll;

        // Modules that are always on get no enable or key row, and their boxes are zeroed so
        // presses miss them.
        if (!m.isAlwaysOn()) {
            box(dEnabled, rx - 4, ry, rw + 8, 22);
            float ehv = anim("drawer:en:h", allowHover && in(dEnabled, mx, my));
            if (ehv > 0.01f) Ui.rect(ctx, rx - 4, ry, rw + 8, 22, 6, Colors.withAlpha(0xFFFFFF, 0.04f * ehv));
            Ui.textMid(ctx, Fonts.REGULAR, Lang.get(m instanceof HudModule ? "wifi.ui.drawer_shown" : "wifi.ui.enabled"),
                    rx, ry + 11, 6.8f, 0xFFF4F4F5);
            float kk = anim("drawer:en", m.isEnabled());
            DeckStyle.toggle(ctx, rx + rw - 22, ry + 5.5f, 22, 11, kk, ehv);
            ry += 24;

            box(dKey, rx - 4, ry, rw + 8, 22);
            float khv = anim("drawer:key:h", allowHover && in(dKey, mx, my));
            if (khv > 0.01f) Ui.rect(ctx, rx - 4, ry, rw + 8, 22, 6, Colors.withAlpha(0xFFFFFF, 0.04f * khv));
            Ui.textMid(ctx, Fonts.REGULAR, Lang.get("wifi.ui.key"), rx, ry + 11, 6.8f, 0xFFD4D4D8);
            // Shows the prompt while listening, the key's name when a key above 0 is bound, and
            // "none" otherwise.
            String key = listening ? Lang.get("wifi.ui.press_key")
                    : m.key() > 0 ? Keys.name(m.key()) : Lang.get("wifi.ui.none");
            float kw = Math.max(34, Ui.width(Fonts.BOLD, key, 6) + 22);
            float kx = rx + rw - kw;
            if (listening) {
                // The pulse runs between 0.1 and 1.0.
                float pulse = 0.55f + 0.45f * (float) Math.sin(Frame.time() * 6);
                Ui.shadow(ctx, kx, ry + 4, kw, 14, 5, 6, Colors.withAlpha(Theme.accent(0), 0.45f * pulse));
                Ui.rect(ctx, kx, ry + 4, kw, 14, 5, Colors.withAlpha(Theme.accent(0), 0.2f));
                Ui.stroke(ctx, kx, ry + 4, kw, 14, 5, 0.8f, Theme.accent(0));
            } else {
                DeckStyle.chip(ctx, kx, ry + 4, kw, 14, khv);
            }
            Ui.icon(ctx, "keyboard", kx + 5, ry + 7, 8, 0xFF5E5E66);
            Ui.textCenter(ctx, Fonts.BOLD, key, kx + 8 + (kw - 8) / 2, ry + 11, 6, m.key() > 0 || listening ? 0xFFF4F4F5 : 0xFF5E5E66);
            ry += 24;

            // The divider is drawn only when setting groups follow it.
            if (!groups.isEmpty()) {
                Ui.rect(ctx, rx, ry + 3, rw, 0.6f, 0, 0x0FFFFFFF);
                ry += 9;
            }
        } else {
            box(dEnabled, 0, 0, 0, 0);
            box(dKey, 0, 0, 0, 0);
        }

        String hoverTip = null;
        for (Group g : groups) {
            // A group is only worth a header (and its share of the height) while
            // something in it is on screen.
            boolean any = false;
            float body = 0;
            for (DeckRows.Row r : g.rows) {
                any |= r.visible();
                // Each row's reveal is advanced here, once per frame. The drawing pass below only
                // reads it.
                float rv = Easing.smooth(r.reveal.to(r.visible() ? 1 : 0));
                float rh = r.height(rw);
                // A height that is not finite falls back to 17.
                if (!Float.isFinite(rh)) rh = 17;
                body += rh * rv;
            }
            // A group is shown while any of its rows is visible.
            float gv = Easing.smooth(g.show.to(any ? 1 : 0));
            if (gv < 0.01f) continue;

            // Headers are drawn only when there is more than one group. Their 16 px shrinks with
            // the group's fade, so the rows below slide smoothly.
            if (groups.size() > 1) {
                Ui.pushAlpha(gv);
                Ui.rect(ctx, rx, ry + 5.5f, 2, 5, 1, Colors.withAlpha(Theme.accent(0), 0.9f));
                MenuStyle.caps(ctx, g.title, rx + 6, ry + 8, 4.6f, 1.2f, 0xFF7E8696);
                Ui.popAlpha();
                ry += 16 * gv;
            }
            for (DeckRows.Row r : g.rows) {
                float rv = Easing.smooth(r.reveal.get());
                if (rv < 0.01f) continue;
                float full = r.height(rw);
                if (!Float.isFinite(full)) full = 17;
                // Only the revealed share of the row's height is laid out.
                float rh = full * rv;
                // Rows are laid out even when culled, so their click and scroll positions stay
                // current.
                r.layout(rx, ry, rw);
                // Culled with 4 px of slack beyond the body edges.
                if (ry + rh > bodyTop - 4 && ry < bodyBottom + 4) {
                    // A row-sized clip hides the part of a half-revealed row that does not fit
                    // yet.
                    Ui.pushScissor(ctx, x + 1, ry, w - 2, rh);
                    Ui.pushAlpha(rv);
                    r.render(ctx, mx, my, allowHover || r.isDragging());
                    Ui.popAlpha();
                    Ui.popScissor(ctx);
                    // Tooltips are read only while hover is allowed. If several rows report one,
                    // the last wins.
                    String t = allowHover ? r.tooltip(mx, my) : null;
                    if (t != null) hoverTip = t;
                }
                ry += rh;
            }
            ry += 4;
        }
        // The placeholder appears only for an always-on module with no setting rows, where the
        // body would otherwise be empty.
        if (groups.isEmpty() && m.isAlwaysOn()) {
            Ui.textMid(ctx, Fonts.REGULAR, Lang.get("wifi.ui.no_settings"), rx, ry + 10, 6.2f, 0xFF5E5E66);
            ry += 20;
        }
        Ui.popScissor(ctx);

        // The unscrolled body height. natural adds the part above the body, the footer and 2 px,
        // and the next frame sizes the drawer to it.
        float content = ry + bodyScroll - bodyTop + 4;
        natural = bodyTop - y + content + footH + 2;
        float maxScroll = Math.max(0, content - bodyH);
        bodyScrollTarget = Math.max(0, Math.min(maxScroll, bodyScrollTarget));
        if (maxScroll > 0.5f) {
            float track = bodyH - 4;
            float thumb = Math.max(14, track * bodyH / content);
            Ui.rect(ctx, x + w - 7, bodyTop + 2 + (track - thumb) * Easing.clamp01(bodyScroll / maxScroll), 2.2f, thumb, 1.1f, 0x30FFFFFF);
            // A fade at the bottom marks that more content lies below.
            if (bodyScroll < maxScroll - 1)
                Ui.gradV(ctx, x + 1, bodyBottom - 12, w - 2, 12, 0, Colors.withAlpha(0x0B0F17, 0), Colors.withAlpha(0x0B0F17, 0.95f));
        }
        // Called every frame, including with null, so the tooltip delay restarts whenever the
        // hovered text changes or goes away.
        tipFor(hoverTip);

        float fy = y + h - footH;
        Ui.rect(ctx, x + 16, fy, w - 32, 0.6f, 0, 0x13FFFFFF);
        // A module with no settings has nothing to reset.
        float bx = x + 16;
        // The reset-settings button is drawn only when the module has setting rows.
        if (!groups.isEmpty()) {
            float bw = ghostW("refresh", Lang.get("wifi.ui.reset_settings"));
            ghost(ctx, "drawer:reset", "refresh", Lang.get("wifi.ui.reset_settings"), bx, fy + 9, bw);
            box(dReset, bx, fy + 9, bw, 17);
            bx += bw + 6;
        } else {
            box(dReset, 0, 0, 0, 0);
        }
        // Resetting the position applies only to HUD modules. Other modules get a zero-size box.
        if (m instanceof HudModule) {
            float bw = ghostW("move", Lang.get("wifi.ui.reset_pos"));
            ghost(ctx, "drawer:pos", "move", Lang.get("wifi.ui.reset_pos"), bx, fy + 9, bw);
            box(dResetPos, bx, fy + 9, bw, 17);
        } else {
            box(dResetPos, 0, 0, 0, 0);
        }
    }

    /**
     * 8 px before the icon, 9 for the icon, 4 px gap and 8 px after the label. This matches the
     * icon at x + 8 and the text at x + 21 in ghost.
     */
    private static float ghostW(String icon, String label) {
        return 9 + 12 + Ui.width(Fonts.BOLD, label, 6.4f) + 8;
    }

    private void ghost(class_332 ctx, String id, String icon, String label, float x, float y, float w) {
        float hv = anim(id, com.lannevex.wifiVisuals.client.render.ui.Ui.hover(mx, my, x, y, w, 17));
        int a0 = Theme.accent(0);
        Ui.rect(ctx, x, y, w, 17, 6, Colors.withAlpha(0xFFFFFF, 0.04f + 0.05f * hv));
        Ui.stroke(ctx, x, y, w, 17, 6, 0.7f, Colors.withAlpha(a0, 0.3f + 0.4f * hv));
        int fg = Colors.lerp(Colors.mixWhite(a0, 0.35f), 0xFFFFFFFF, hv);
        Ui.icon(ctx, icon, x + 8, y + 4, 9, fg);
        Ui.textMid(ctx, Fonts.BOLD, label, x + 21, y + 8.5f, 6.4f, fg);
    }

    /**
     * Restarts the clock whenever the text changes. The tip is shown only after the same text has
     * been hovered for more than 450 ms, so moving between rows quickly shows none.
     */
    private void tipFor(String t) {
        if (t == null || !t.equals(tipKey)) {
            tipKey = t;
            tipSince = System.currentTimeMillis();
        }
        tip = t != null && System.currentTimeMillis() - tipSince > 450 ? t : null;
    }

    /**
     * Wraps the tip to 150 px, places it 10 px right of and below the pointer, and keeps it 4 px
     * from the right and bottom edges.
     */
    private void tooltip(class_332 ctx) {
        if (tip == null || tip.isBlank()) return;
        List<String> lines = Ui.wrap(Fonts.REGULAR, tip, 6.2f, 150);
        float w = 0;
        for (String l : lines) w = Math.max(w, Ui.width(Fonts.REGULAR, l, 6.2f));
        w += 14;
        float h = lines.size() * 9 + 8;
        float x = Math.min(field_22789 - w - 4, mx + 10), y = Math.min(field_22790 - h - 4, my + 10);
        Ui.shadow(ctx, x, y + 2, w, h, 6, 8, 0x70000000);
        Ui.rect(ctx, x, y, w, h, 6, 0xF4121218);
        Ui.stroke(ctx, x, y, w, h, 6, 0.7f, Colors.withAlpha(Theme.accent(0), 0.4f));
        float ly = y + 8.5f;
        for (String l : lines) {
            Ui.textMid(ctx, Fonts.REGULAR, l, x + 7, ly, 6.2f, 0xFFD4D4D8);
            ly += 9;
        }
    }

    // Key label and action for each hint in the hint pill.
    private static final String[][] HINTS = {
            {"wifi.ui.hint_drag_key", "wifi.ui.hint_drag"},
            {"wifi.ui.hint_wheel_key", "wifi.ui.hint_wheel"},
            {"wifi.ui.hint_rmb_key", "wifi.ui.hint_rmb"},
            {"wifi.ui.hint_mmb_key", "wifi.ui.hint_mmb"},
            {"wifi.ui.hint_del_key", "wifi.ui.hint_del"}};

    /**
     * Each hint takes its key chip (key width + 6), a 4 px gap, its text and 10 px. The trailing
     * 10 is swapped for the end padding.
     */
    private void hints(class_332 ctx) {
        float bh = 18,
        pad = 7;
        float bw = pad;
        for (String[] hn : HINTS) bw += Ui.width(Fonts.BOLD, Lang.get(hn[0]), 5) + 6 + 4 + Ui.width(Fonts.REGULAR, Lang.get(hn[1]), 6.2f) + 10;
        bw += pad - 10;
        // Placed in a fixed row near the top, then moved sideways by freeX.
        float by = M + 2;

        List<float[]> blocks = new ArrayList<>();
        // The collapsed panel blocks only its button area, matching overDockButton.
        blocks.add(listShown ? new float[]{listX, listY, listX + listW, listY + listH} : dockBox);
        // An open drawer also blocks the hint bar.
        if (drawerBox != null) blocks.add(drawerBox);
        float bx = freeX(blocks, bw, by, bh);
        // Dims to 25% during an element drag.
        float av = anims.computeIfAbsent("hints:a", k -> new Anim(1, 10)).to(dragging != null ? 0.25f : 1);

        Ui.pushAlpha(av);
        window(ctx, bx, by, bw, bh, 7);
        float x = bx + pad;
        for (String[] hn : HINTS) {
            String key = Lang.get(hn[0]), what = Lang.get(hn[1]);
            float kw = Ui.width(Fonts.BOLD, key, 5) + 6;
            Ui.rect(ctx, x, by + 4, kw, 10, 2.5f, 0x17FFFFFF);
            Ui.rect(ctx, x + 1, by + 13, kw - 2, 1, 0, 0x30000000);
            Ui.textCenter(ctx, Fonts.BOLD, key, x + kw / 2, by + 9, 5, 0xFFD4D4D8);
            x += kw + 4;
            Ui.textMid(ctx, Fonts.REGULAR, what, x, by + bh / 2, 6.2f, 0xFF8F8F97);
            x += Ui.width(Fonts.REGULAR, what, 6.2f) + 10;
        }
        Ui.popAlpha();
        // Recorded so overUi keeps the canvas from reacting under the hint bar.
        hintBox = new float[]{bx, by, bx + bw, by + bh};
    }

    /**
     * Tries the centred spot and the spots 8 px to either side of each block. It keeps those
     * within the margins that overlap no block and returns the one closest to centre. When none
     * fits, the centred spot is used even if it overlaps.
     */
    private float freeX(List<float[]> blocks, float bw, float y, float bh) {
        float center = field_22789 / 2f - bw / 2;
        List<Float> cands = new ArrayList<>();
        cands.add(center);
        for (float[] b : blocks) {
            cands.add(b[2] + 8);
            cands.add(b[0] - 8 - bw);
        }
        float best = center, bestD = Float.MAX_VALUE;
        for (float x : cands) {
            if (x < M || x + bw > field_22789 - M) continue;
            boolean hit = false;
            for (float[] b : blocks) if (x < b[2] && x + bw > b[0] && y < b[3] && y + bh > b[1]) {
                hit = true;
                break;
            }
            if (!hit && Math.abs(x - center) < bestD) {
                bestD = Math.abs(x - center);
                best = x;
            }
        }
        return best;
    }

    /**
     * Moves an element to follow the pointer, snapping to screen lines and to other elements. Each
     * axis takes the first screen target within SNAP, and only an axis still without a guide then
     * tries the other elements, first match winning.
     */
    private void drag(HudModule m, float mouseX, float mouseY) {
        float bw = m.scaledWidth(), bh = m.scaledHeight();
        float x = mouseX - grabX, y = mouseY - grabY;
        guideX = Float.NaN;
        guideY = Float.NaN;

        float m0 = SNAP;
        // The targets are the left margin, the centre and the right margin. On a 400 px screen
        // with a 100 px element they are x = 4, 150 and 296, with guides at 4, 200 and 396.
        float[] xs = {m0, field_22789 / 2f - bw / 2, field_22789 - m0 - bw}, gxs = {m0, field_22789 / 2f, field_22789 - m0};
        for (int i = 0; i < 3; i++) if (Math.abs(x - xs[i]) < SNAP) {
            x = xs[i];
            guideX = gxs[i];
            break;
        }
        float[] ys = {m0, field_22790 / 2f - bh / 2, field_22790 - m0 - bh}, gys = {m0, field_22790 / 2f, field_22790 - m0};
        for (int i = 0; i < 3; i++) if (Math.abs(y - ys[i]) < SNAP) {
            y = ys[i];
            guideY = gys[i];
            break;
        }
        for (HudModule o : elements()) {
            if (o == m) continue;
            float ox = x(o), oy = y(o), ow = o.scaledWidth(), oh = o.scaledHeight();
            if (Float.isNaN(guideX)) {
                // Lines up left edges, or failing that right edges, with the other element.
                if (Math.abs(x - ox) < SNAP) {
                    x = ox;
                    guideX = ox;
                } else if (Math.abs((x + bw) - (ox + ow)) < SNAP) {
                    x = ox + ow - bw;
                    guideX = ox + ow;
                }
            }
            if (Float.isNaN(guideY)) {
                // Stacks the element just below or just above the other one, with a 2 px gap.
                if (Math.abs(y - (oy + oh + 2)) < SNAP) {
                    y = oy + oh + 2;
                    guideY = y;
                } else if (Math.abs((y + bh + 2) - oy) < SNAP) {
                    y = oy - bh - 2;
                    guideY = oy;
                }
            }
        }
        // Clamping comes after snapping, so the element always ends up fully on screen.
        x = Math.max(0, Math.min(field_22789 - bw, x));
        y = Math.max(0, Math.min(field_22790 - bh, y));
        m.setScreenPos(x, y, field_22789, field_22790);
    }

    /**
     * With a drawer open for a different module, the drawer switches to this one.
     */
    private void select(HudModule m) {
        selected = m;
        if (drawer != null && drawer != m) openSettings(m);
        else ClickGuiScreen.click(true);
    }

    /**
     * Turns the element off, drops the selection if it pointed here and marks the settings for
     * saving.
     */
    private void hideElement(HudModule m) {
        m.setEnabled(false, false);
        if (selected == m) selected = null;
        ClickGuiScreen.toggled(false);
        Wifi.markDirty();
    }

    /**
     * Routes a press to the first thing under it: key listening, then the drawer, the collapsed
     * button, the panel, the island and finally the canvas. Every UI area consumes the press so
     * the canvas never sees it.
     */
    @Override
    protected boolean onMouseDown(double x, double y, int button) {
        mx = (float) x;
        my = (float) y;
        // A press while waiting for a key cancels the wait and does nothing else.
        if (listening) {
            listening = false;
            return true;
        }

        if (in(drawerBox, x, y) && drawer != null) {
            if (button == 0 && in(dClose, x, y)) closeDrawer();
            else if (button == 0 && in(dEnabled, x, y) && y >= bodyTop && y < bodyBottom) {
                drawer.setEnabled(!drawer.isEnabled(), false);
                ClickGuiScreen.toggled(drawer.isEnabled());
                Wifi.markDirty();
            } else if (button == 0 && in(dKey, x, y) && y >= bodyTop && y < bodyBottom) {
                listening = true;
                ClickGuiScreen.click(true);
            } else if (button == 0 && in(dReset, x, y)) {
                // Resets every setting of the open module.
                for (Setting<?> s : drawer.settings()) s.reset();
                Wifi.markDirty();
                ClickGuiScreen.click(false);
            } else if (button == 0 && in(dResetPos, x, y) && drawer instanceof HudModule h) {
                h.resetLayout();
                Wifi.markDirty();
                ClickGuiScreen.click(false);
            } else if (y >= bodyTop && y < bodyBottom) {
                for (Group g : groups) {
                    if (g.show.get() < 0.5f) continue;
                    for (DeckRows.Row r : g.rows) {
                        if (!r.visible() || r.reveal.get() < 0.5f) continue;
                        if (r.mouseClicked((float) x, (float) y, button)) {
                            if (r.isDragging()) dragRow = r;
                            Wifi.markDirty();
                            return true;
                        }
                    }
                }
            }
            // Presses anywhere else in the drawer are swallowed.
            return true;
        }
        if (overDockButton(x, y)) {
            dockHidden = false;
            savePrefs();
            ClickGuiScreen.click(true);
            return true;
        }
        if (overList(x, y)) {
            // The fold button collapses the panel.
            float bx = listX + listW - 20;
            if (button == 0 && com.lannevex.wifiVisuals.client.render.ui.Ui.hover(x, y, bx, listY + HEAD_H / 2 - 7, 14, 14)) {
                dockHidden = true;
                savePrefs();
                ClickGuiScreen.click(false);
                return true;
            }
            if (button == 0 && com.lannevex.wifiVisuals.client.render.ui.Ui.hover(x, y, bx - 15, listY + HEAD_H / 2 - 7, 14, 14)) {
                // After the side button, the panel is docked again at the chosen side.
                boolean atSide = Float.isNaN(dockX);
                // A docked panel flips sides; a moved one snaps back to the side it is nearest.
                dockRight = atSide ? !dockRight : listX + DOCK_W / 2 > field_22789 / 2f;
                dockY = Float.NaN;
                dockX = Float.NaN;
                dockSet = true;
                savePrefs();
                ClickGuiScreen.click(true);
                return true;
            }
            // A header press remembers the pointer's offset, so the panel moves without jumping.
            if (button == 0 && y < listY + HEAD_H) {
                headPress = true;
                headMoved = false;
                headPressX = (float) x;
                headPressY = (float) y;
                headGrabX = (float) x - listX;
                headGrabY = (float) y - listY;
                return true;
            }
            float fy = listY + listH - FOOT_H;
            float half = (listW - 20 - 5) / 2f;
            if (button == 0 && com.lannevex.wifiVisuals.client.render.ui.Ui.hover(x, y, listX + 10, fy + 17, half, 18)) {
                // Resets the layout of every HUD module, hidden ones included.
                for (HudModule h : sorted()) h.resetLayout();
                Wifi.markDirty();
                ClickGuiScreen.click(false);
                return true;
            }
            if (button == 0 && com.lannevex.wifiVisuals.client.render.ui.Ui.hover(x, y, listX + 15 + half, fy + 17, half, 18)) {
                ClickGuiScreen.click(true);
                method_25419();
                return true;
            }
            HudModule m = rowAt(x, y);
            if (m != null) {
                float rx = listX + 5, rw = listW - 10;
                // A right press or a press in the gear zone opens settings. Any other left press
                // waits for release, or for leaving the list, before it toggles or drags.
                if (button == 1 || button == 0 && x >= rx + rw - 21 && x < rx + rw - 5) {
                    openSettings(m);
                } else if (button == 0) {
                    rowPress = m;
                    rowWasOn = m.isEnabled();
                    rowOut = false;
                    // The element may be far from the list, so the drag will centre it under the
                    // pointer.
                    grabCentered = true;
                }
            }
            return true;
        }
        var island = island();
        // On a held part, a right press undocks at once and a left press starts a pull with a
        // layout snapshot.
        if (island != null && (button == 0 || button == 1)) {
            String key = island.partAt(x, y, field_22789, field_22790);
            var held = key != null ? island.heldBy(key) : null;
            if (held != null) {
                if (button == 1) island.undock(held);
                else {
                    pulling = held;
                    pullStart = held.writeLayout();
                    lift.snap(0);
                }
                return true;
            }
        }
        // On the canvas, a right press opens settings, a middle press resets the layout, and a
        // left press is only recorded for the drag or click decision.
        HudModule h = elementAt(x, y);
        if (h != null) {
            if (button == 1) openSettings(h);
            else if (button == 2) {
                h.resetLayout();
                Wifi.markDirty();
                ClickGuiScreen.click(false);
            } else if (button == 0) {
                pressed = h;
                pressX = (float) x;
                pressY = (float) y;
                grabX = (float) x - x(h);
                grabY = (float) y - y(h);
                grabCentered = false;
            }
            return true;
        }
        // A left press on empty canvas clears the selection and leaves the event unhandled.
        if (button == 0) selected = null;
        return false;
    }

    /**
     * Continues whichever gesture the press began, in order: a setting-row drag, a header move, a
     * row dragged out of the list, then a canvas drag.
     */
    @Override
    protected boolean onMouseDrag(double x, double y, int button, double dx, double dy) {
        mx = (float) x;
        my = (float) y;
        if (dragRow != null) {
            // The row also learns whether either of the two key codes is held.
            dragRow.mouseDragged((float) x, (float) y, Mc.isKeyDown(340) || Mc.isKeyDown(344));
            Wifi.markDirty();
            return true;
        }
        if (headPress) {
            // A move under 3 px leaves the panel in place, so clicking the header does not undock
            // it.
            if (!headMoved && Math.abs(x - headPressX) < 3 && Math.abs(y - headPressY) < 3) return true;
            headMoved = true;
            // Clamped the same way as in dockAndDrawer. Saving waits for the release.
            dockX = (float) Math.max(2, Math.min(field_22789 - DOCK_W - 2, x - headGrabX));
            dockY = (float) Math.max(2, Math.min(field_22790 - listH - 2, y - headGrabY));
            dockSet = true;
            return true;
        }
        if (rowPress != null) {
            // On first leaving the list, the row's element is undocked from the island if held
            // there and enabled if hidden, then becomes the drag with a snapshot.
            if (rowOut || !overList(x, y)) {
                if (!rowOut) {
                    rowOut = true;
                    HudModule m = rowPress;
                    var island = island();
                    if (island != null && com.lannevex.wifiVisuals.client.modules.hud.FloatingHud.holds(m)) island.undock(m);
                    if (!m.isEnabled()) {
                        m.setEnabled(true, false);
                        ClickGuiScreen.toggled(true);
                    }
                    dragging = m;
                    dragStart = m.writeLayout();
                    sink.snap(0);
                }
            } else {
                // While the pointer is still inside the list, nothing moves.
                return true;
            }
        } else if (pressed != null && dragging == null) {
            // A move under 2.5 px keeps it a click.
            if (Math.abs(x - pressX) < 2.5 && Math.abs(y - pressY) < 2.5) return true;
            dragging = pressed;
            dragStart = pressed.writeLayout();
            sink.snap(0);
        }
        // A pulled element follows the pointer in the frame method, not here.
        if (pulling != null) return true;
        if (dragging == null) return false;
        // Centring happens once; after that the offset stays fixed.
        if (grabCentered) {
            grabX = dragging.scaledWidth() / 2f;
            grabY = dragging.scaledHeight() / 2f;
            grabCentered = false;
        }
        drag(dragging, (float) x, (float) y);
        return true;
    }

    /**
     * Finishes the gesture in progress, then clears the canvas drag state. It always reports the
     * event as unhandled.
     */
    @Override
    protected boolean onMouseUp(double x, double y, int button) {
        if (dragRow != null) {
            dragRow.mouseReleased();
            dragRow = null;
            Wifi.markDirty();
            return true;
        }
        if (headPress) {
            headPress = false;
            // Only an actual move is written to disk.
            if (headMoved) savePrefs();
            return true;
        }

        var island = island();
        if (pulling != null) {
            // A pull released away from the island undocks the element. Released over it, or with
            // the island gone, the element gets its pre-pull layout back.
            if (island != null && !island.over(x, y, field_22789, field_22790, ISLAND_MARGIN)) island.undock(pulling);
            else if (pullStart != null) pulling.readLayout(pullStart);
            pulling = null;
            pullStart = null;
        }

        if (rowPress != null) {
            HudModule m = rowPress;
            rowPress = null;
            // A row press that never left the list is a click: it toggles from the state at the
            // press and selects the element if it is now shown.
            if (!rowOut) {
                m.setEnabled(!rowWasOn, false);
                ClickGuiScreen.toggled(m.isEnabled());
                if (m.isEnabled()) selected = m;
                else if (selected == m) selected = null;
                Wifi.markDirty();
            } else if (overList(x, y)) {
                if (dragStart != null) m.readLayout(dragStart);
                hideElement(m);
            } else {
                selected = m;
                dockInto(island, m, x, y);
            }
        } else if (pressed != null) {
            HudModule m = pressed;
            // A canvas press without movement selects the element.
            if (dragging == null) select(m);
            else if (overList(x, y)) {
                if (dragStart != null) m.readLayout(dragStart);
                hideElement(m);
            } else {
                dockInto(island, m, x, y);
            }
        }
        // Any drag marks the settings for saving, whatever the outcome.
        if (dragging != null) Wifi.markDirty();
        pressed = null;
        dragging = null;
        dragStart = null;
        guideY = guideX = Float.NaN;
        return false;
    }

    /**
     * Docks only when the element has an island part and is dropped over the island. The pre-drag
     * layout is restored first, so its free position is unchanged by the drag.
     */
    private void dockInto(com.lannevex.wifiVisuals.client.modules.hud.FloatingHud island, HudModule m, double x, double y) {
        if (island == null || m == island || com.lannevex.wifiVisuals.client.modules.hud.FloatingHud.partFor(m) == null) return;
        if (island.over(x, y, field_22789, field_22790, ISLAND_MARGIN)) {
            if (dragStart != null) m.readLayout(dragStart);
            island.dock(m);
        }
    }

    /**
     * The wheel scrolls drawer rows first, then the drawer body by 22 px per step, then the list
     * by one row per step. Over other editor UI it is swallowed. Over an element it changes the
     * scale by 0.05 per event in the wheel's direction, so 1.00 becomes 1.05.
     */
    @Override
    public boolean method_25401(double x, double y, double horizontalAmount, double verticalAmount) {
        if (in(drawerBox, x, y)) {
            if (y >= bodyTop && y < bodyBottom) {
                for (Group g : groups) {
                    for (DeckRows.Row r : g.rows)
                        if (r.visible() && r.reveal.get() > 0.5f
                                && r.mouseScrolled((float) x, (float) y, verticalAmount)) {
                            Wifi.markDirty();
                            return true;
                        }
                }
                bodyScrollTarget -= (float) verticalAmount * 22;
            }
            return true;
        }
        if (overList(x, y)) {
            listScrollTarget -= (float) verticalAmount * ROW_H;
            return true;
        }
        if (overUi(x, y)) return true;
        HudModule h = elementAt(x, y);
        if (h != null) {
            h.scale.set(h.scale.get() + (verticalAmount > 0 ? 0.05 : -0.05));
            Wifi.markDirty();
            return true;
        }
        return super.method_25401(x, y, horizontalAmount, verticalAmount);
    }

    @Override
    protected boolean onKey(int key, int scancode, int modifiers) {
        // GLFW key codes: 256 escape, 259 backspace, 261 delete.
        if (listening && drawer != null) {
            // Escape cancels listening and keeps the old key.
            if (key == 256) listening = false;
            else {
                // Backspace and delete clear the binding to -1, and any other key becomes the
                // binding.
                drawer.setKey(key == 259 || key == 261 ? -1 : key);
                listening = false;
                Wifi.markDirty();
                ClickGuiScreen.click(true);
            }
            return true;
        }
        // Outside key listening, delete or backspace hides the selected element.
        if ((key == 261 || key == 259) && selected != null) {
            hideElement(selected);
            return true;
        }
        if (key == 256) {
            // Escape closes an open drawer first and the whole screen only on the next press.
            if (drawer != null) closeDrawer();
            else method_25419();
            return true;
        }
        return false;
    }

    /**
     * Puts a pulled element back at its starting layout, clears the island's editor state, saves
     * the placement and all settings, then returns to the parent screen.
     */
    @Override
    public void method_25419() {
        if (pulling != null && pullStart != null) pulling.readLayout(pullStart);
        pulling = null;
        var f = com.lannevex.wifiVisuals.client.modules.hud.FloatingHud.get();
        if (f != null) f.editorState(null, false, null, false, null);
        savePrefs();
        Wifi.saveNow();
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}
