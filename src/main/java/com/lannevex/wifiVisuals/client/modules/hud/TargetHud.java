/*
 * Shows a card for the combat target, either on the HUD through draw or, with follow on, floating
 * in the world over the target. pick advances the shared fade and health-bar animations and keeps
 * the last body while its card fades, so every path that shows the card goes through it. The world
 * path is a per-frame handshake of static calls from the renderer. beginFollowWorld chooses the
 * body, then registerFollowState and captureFollowPose record its render state and pose matrix.
 * finishFollowWorld lays the card out on a WorldCanvas, which renderAfterPost draws later.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.core.BreakTracker;
import com.lannevex.wifiVisuals.client.core.Combat;
import com.lannevex.wifiVisuals.client.core.EatTracker;
import com.lannevex.wifiVisuals.client.core.ShieldTracker;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.canvas.Canvas;
import com.lannevex.wifiVisuals.client.render.canvas.GuiCanvas;
import com.lannevex.wifiVisuals.client.render.canvas.WorldCanvas;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_332;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The fight target's card: face, name, health, and what they are up to (shield disabled, apples
 * eaten, block being broken). Drawn on the HUD, or with "follow" floating above the target,
 * posed from the renderer's own matrix for that body.
 */
@Environment(EnvType.CLIENT)
public class TargetHud extends HudModule {
    public final BoolSetting follow = add(new BoolSetting("follow", false));
    /**
     * Offered in the settings only while follow is on.
     */
    public final BoolSetting throughWalls = (BoolSetting) add(new BoolSetting("through_walls", true)).visibleIf(follow::on);

    /**
     * Card layout in GUI units: width, height, corner radius, head size, padding and text size.
     */
    private static final float W = 128, H = 44, R = 7, HEAD = 30, PAD = 7, TEXT = 8.5f;

    private final Anim show = new Anim(0f, 10f);
    /**
     * Displayed health fraction, starting full and easing toward the target's real fraction.
     */
    private final Anim hp = new Anim(1f, 9f);
    /**
     * Holds the in-world card laid out each frame.
     */
    private final WorldCanvas canvas = new WorldCanvas();
    /** The shown body, kept while its card fades out. */
    private class_1309 last;

    // World follow, per frame: the body to follow, its render state and the pose captured for it.
    private static TargetHud following;
    /**
     * Static, so one module's follow state is shared per frame and is valid only between
     * beginFollowWorld and finishFollowWorld.
     */
    private static class_1309 followed;
    private static class_10017 followState;
    private static final Matrix4f POSE = new Matrix4f();
    private static float poseWidth, poseHeight;
    private static boolean posed;

    public TargetHud() {
        super("target_hud", "user", CENTER, 0, 64);
        size(W, H);
    }

    /** Whether the card floats above the target instead of sitting on the HUD. */
    public boolean followsInWorld() {
        return follow.on();
    }

    @Override
    public boolean shouldRender() {
        // Keeps rendering while a target exists or the card is still fading out.
        return mc.field_1724 != null && (target() != null || show.get() > 0.01f);
    }

    /** The fight target: not ourselves and within 16 blocks. */
    private class_1309 target() {
        if (mc.field_1724 == null || mc.field_1687 == null) return null;
        class_1309 t = Combat.target(5000L, true);
        // Compares squared distance with 256, which is 16 blocks squared.
        return t == null || t == mc.field_1724 || t.method_5858(mc.field_1724) > 256 ? null : t;
    }

    /** Advances the fade once a frame; returns the live target, or the last one while it fades. */
    private class_1309 pick() {
        class_1309 t = target();
        // A new target starts its bar at its own health instead of sliding from the old one.
        if (t != null && t != last) hp.snap(frac(t));
        // Remembered so the card can keep showing this body while it fades.
        if (t != null) last = t;
        // The faded-out body is forgotten, and null is returned.
        if (show.to(t != null ? 1f : 0f) < 0.01f) last = null;
        return last;
    }

    @Override
    public void draw(class_332 ctx, float partialTick, boolean editing) {
        // The editor shows the live target when there is one, a demo card otherwise.
        class_1309 t = editing ? target() : pick();
        // In the editor t may be null, which draws the demo card.
        if (t == null && !editing) return;
        Canvas c = new GuiCanvas(ctx);
        // Fades the whole card, except in the editor, where it is always fully shown.
        c.pushAlpha(editing ? 1f : show.get());
        Glass.accentPanel(ctx, 0, 0, W, H, R);
        card(c, t);
        c.popAlpha();
    }

    @Override
    public void renderAfterPost(float tickDelta) {
        // Laid out in finishFollowWorld; drawn over the post-processed image.
        if (!canvas.isEmpty()) canvas.render();
    }

    private void card(Canvas c, class_1309 t) {
        // A null target fills in demo values: 14 of 20 health and the name Steve. The max health
        // floor of 1 keeps the divisions safe.
        float health = t == null ? 14f : t.method_6032();
        float max = t == null ? 20f : Math.max(1f, t.method_6063());
        float absorb = t == null ? 0f : t.method_6067();
        // The demo shows a fixed 0.7; a live target eases the bar toward its real fraction.
        float level = t == null ? health / max : hp.to(frac(t));
        String name = t == null ? "Steve" : t.method_5476().getString();

        if (t != null && Gui.hasHead(t)) c.playerHead(t, PAD, PAD, HEAD, 0xFFFFFFFF);
        else c.icon("user", PAD + 3, PAD + 3, HEAD - 6, 0xB0FFFFFF);

        SdfFont font = Fonts.BOLD;
        float x = PAD * 2 + HEAD, right = W - PAD;
        // Absorption appears as an added whole number; 12.5 health with 4 absorption reads
        // "12.5+4".
        String hpText = String.format(Locale.ROOT, absorb > 0.05f ? "%.1f+%.0f" : "%.1f", health, absorb);
        float hpW = font.width(hpText, TEXT);
        // The name is cut to fit the space left of the health text, with a 5-unit gap.
        c.textMid(font, Ui.ellipsize(font, name, TEXT, right - hpW - 5 - x), x, 13, TEXT, 0xFFFFFFFF);
        // Red when empty, green when full.
        c.textMid(font, hpText, right - hpW, 13, TEXT, Colors.hsv(level * 0.31f, 0.7f, 1f, 255));

        float bw = right - x;
        c.rect(x, 21, bw, 5, 2.5f, 0x70000000);
        // The bar is at least 5 wide, so its rounded ends still show at zero health.
        c.gradH(x, 21, Math.max(5, bw * level), 5, 2.5f, Theme.accent(0), Theme.accent(0.5f));
        // Absorption is a thin gold strip over the bar as a share of max health, capped at the
        // full width and at least 3 wide.
        if (absorb > 0.05f) c.rect(x, 21, Math.max(3, bw * Math.min(1, absorb / max)), 2, 1, 0xFFFFC94A);

        String status = t == null ? "" : status(t);
        if (!status.isEmpty()) c.textMid(Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, status, 6.5f, bw), x, 33, 6.5f, 0xB8FFFFFF);
    }

    /** What the target is up to: shield disabled, apples eaten, block being broken. */
    private static String status(class_1309 t) {
        StringBuilder s = new StringBuilder();
        float shield = ShieldTracker.disabledLeft(t);
        // Each part ends in spaces; the final trim removes the trailing ones.
        if (shield > 0) s.append(Lang.get("wifi.hud.target.shield")).append(String.format(Locale.ROOT, " %.1fs  ", shield));
        EatTracker.Eater eater = EatTracker.of(t.method_5628());
        if (eater != null && eater.gapples + eater.godApples > 0)
            s.append(Lang.get("wifi.hud.target.apples")).append(' ').append(eater.gapples + eater.godApples).append("  ");
        BreakTracker.Info breaking = BreakTracker.of(t.method_5628());
        if (breaking != null)
            s.append(Lang.get("wifi.hud.target.breaking")).append(' ')
                .append(Math.round(breaking.progress(System.currentTimeMillis()) * 100)).append('%');
        return s.toString().trim();
    }

    private static float frac(class_1309 t) {
        // Health over max health, with max at least 1 and the result clamped to 0..1.
        return Math.max(0f, Math.min(1f, t.method_6032() / Math.max(1f, t.method_6063())));
    }

    // ---- world follow: the renderer hands in the target's state and pose ----------------------

    /** Start of the world render: picks the body to follow this frame. */
    public static void beginFollowWorld() {
        // Module lookup tolerates a module registry that is not there yet.
        TargetHud m = Wifi.modules() == null ? null : Wifi.modules().get(TargetHud.class);
        // Only an enabled module with follow on takes part this frame.
        following = m != null && m.isEnabled() && m.followsInWorld() ? m : null;
        class_1309 t = following == null ? null : following.target();
        // While a card fades out it keeps following the last body.
        followed = t != null || following == null ? t : following.last;
        // Cleared each frame so a state or pose from the previous frame is never reused.
        followState = null;
        posed = false;
    }

    /** The render state built for an entity; remembered when it is the followed body. */
    public static void registerFollowState(class_1297 entity, class_10017 state) {
        // Matched by identity against the body chosen at the start of the frame.
        if (entity != null && entity == followed) followState = state;
    }

    /** The pose the state is drawn with; copied, as the caller keeps using the matrix. */
    public static void captureFollowPose(class_10017 state, Matrix4f pose, float width, float height) {
        // Ignores poses for any other state; with no registered state, nothing is captured.
        if (state == null || state != followState) return;
        POSE.set(pose);
        poseWidth = width;
        poseHeight = height;
        posed = true;
    }

    /** End of the world render: lays the card out above the posed body. */
    public static void finishFollowWorld() {
        TargetHud m = following;
        // Cleared first, so a finish without a matching begin does nothing.
        following = null;
        if (m == null) return;
        // Cleared even when nothing gets laid out, so renderAfterPost then draws nothing.
        m.canvas.clear();
        // pick advances the fades on this path, so the card still fades out when the target is
        // lost.
        class_1309 t = m.pick();
        if (t == null || !posed) return;
        // The pose is camera-relative; the card's bottom edge sits 0.3 above the head.
        Vector3f at = POSE.transformPosition(0f, poseHeight + 0.3f, 0f, new Vector3f());
        // Far cards grow so they stay readable; wide bodies get a wider card.
        float unit = 0.0065f * m.scale.f() * Math.max(1f, at.length() / 8f) * Math.max(1f, poseWidth / 0.9f);
        // The panel lines up with the game's projection once it is known.
        Matrix4f p = PostFx.projection();
        // The unit starts at 0.0065 times the scale setting. It doubles for a card 16 away or for
        // a body 1.8 wide. The projection's m11 / m00 is its aspect ratio.
        m.canvas.beginPanel(at.x, at.y, at.z, unit, W / 2, H, p.m11() / p.m00(), m.throughWalls.on());
        m.canvas.pushAlpha(m.show.get());
        m.canvas.gradV(0, 0, W, H, R, 0xE0182030, 0xC80A0E18);
        m.canvas.stroke(0, 0, W, H, R, 1f, 0x40FFFFFF);
        m.card(m.canvas, t);
        m.canvas.popAlpha();
    }
}
