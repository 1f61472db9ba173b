package com.lannevex.wifiVisuals.client.gui.preview;

import com.lannevex.wifiVisuals.client.compat.StageView;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.gui.Previewable;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * Builds and draws live previews inside a module card. {@link #of} picks the preview for a
 * module and caches it.
 */
@Environment(EnvType.CLIENT)
public final class Previews {

    private Previews() {}

    /**
     * Keyed by identity, so each module instance gets its own card. A null result is stored too,
     * so a module with no preview is not checked again.
     */
    private static final Map<Module, Previewable> CACHE = new IdentityHashMap<>();

    /**
     * A live {@link Previewable} representing {@code m}: a {@link Previewable} module supplies
     * itself, a HUD module renders itself through the HUD pipeline, and a module with a stage
     * preview gets a stage card. Returns {@code null} when none applies.
     */
    public static Previewable of(Module m) {
        if (m == null) return null;
        // Previewable modules are returned directly and never enter the cache.
        if (m instanceof Previewable p) return p;
        // Uses containsKey rather than a null check on get, because null is a cached value meaning
        // "no preview".
        if (CACHE.containsKey(m)) return CACHE.get(m);
        // A HUD module gets a HudCard even if it also has a stage preview.
        Previewable card = (m instanceof HudModule hud) ? new HudCard(hud) : ((m.preview() != null) ? new StageCard(m) : null);
        CACHE.put(m, card);
        return card;
    }

    /** No module card handles clicks on its own. */
    public static boolean clickable(Module m) {
        return false;
    }

    /** Starts the live preview for {@code m}, or stops it if it is already running. */
    public static void toggleLive(Module m) {
        // Compares by identity, so only the same module instance stops the running preview.
        if (LivePreview.module() == m) LivePreview.stop();
        else LivePreview.start(m);
    }

    /** A {@code size}px circular control button; {@code crossed} greys the icon and slashes it. */
    public static void controlButton(class_332 ctx, float x, float y, float size, String icon, boolean crossed) {
        float r = size / 2f, cx = x + r, cy = y + r;
        Ui.circle(ctx, cx, cy, r, 0xA0101420);
        Ui.ring(ctx, cx, cy, r, 0.8f, 0x30FFFFFF);
        // The icon is 55% of the button. For size 11 that is a 6.05px square, offset by half of
        // that from the centre.
        float is = size * 0.55f; // centred
        Ui.icon(ctx, icon, cx - is / 2f, cy - is / 2f, is, crossed ? 0xFF9AA3B5 : 0xFFFFFFFF);
        if (crossed) // diagonal slash across the glyph
            Ui.line(ctx, cx - r * 0.55f, cy - r * 0.55f, cx + r * 0.55f, cy + r * 0.55f, 1.1f, 0xFFFF5A6A);
    }

    // ── stage card ──────────────────────────────────────────────────────────

    /**
     * A module with a stage preview, drawn live in the shared backdrop.
     */
    @Environment(EnvType.CLIENT)
    private static final class StageCard implements Previewable {
        final Module m;

        StageCard(Module m) {
            this.m = m;
        }

        @Override
        public float previewHeight(float width) {
            return Math.round(width * 0.56f);
        }

        // play/pause · sound — recorded each frame, hit-tested in mouseClicked
        private final float[] stopBtn = new float[3], soundBtn = new float[3];

        @Override
        public void drawPreview(class_332 ctx, float x, float y, float w, float h) {
            Stage stage = Stage.get();
            // Zeroing the size makes inside() reject clicks, so button positions from an earlier
            // frame cannot be hit while the placeholder shows.
            stopBtn[2] = soundBtn[2] = 0; // absent on the fallback frame
            // Stage.update runs only when the stage is available, because the check
            // short-circuits.
            if (!Stage.available() || !stage.update(m)) {
                // No stage to show: draw a placeholder card instead of leaving it blank.
                Ui.gradV(ctx, x, y, w, h, 6f, 0xFF202A3A, 0xFF121822);
                Ui.stroke(ctx, x, y, w, h, 6f, 1f, 0x16FFFFFF);
                Ui.textCenter(ctx, Fonts.REGULAR, Lang.get("wifi.ui.stage.none"), x + w / 2f, y + h / 2f, 5.2f, 0xFF8D99AA);
                return;
            }
            StageView.draw(ctx, stage, x, y, w, h);
            stage.drawOverlay(ctx, x, y, w, h);

            // Darken the backdrop by the stage's current fade amount.
            float fade = stage.fade();
            // Skips the overlay when the fade is negligible.
            if (fade > 0.01f) Ui.rect(ctx, x, y, w, h, 0f, Colors.withAlpha(0xFF05070C, fade));
            Ui.stroke(ctx, x, y, w, h, 0f, 1f, 0x1EFFFFFF);

            // Pause/resume and mute buttons in the top-right corner.
            float size = 11f, gap = 3.5f, by = y + 4f;
            // Laid out right to left. Sound sits 4px from the right edge and pause sits one gap
            // further left. With width 200 at x 0, sound is at 185 and pause at 170.5.
            float sx = x + w - 4f - size, px = sx - gap - size;
            boolean stopped = Stage.stopped(), muted = Stage.muted();
            controlButton(ctx, px, by, size, stopped ? "play" : "pause", false);
            controlButton(ctx, sx, by, size, "music", muted);
            stopBtn[0] = px;
            stopBtn[1] = by;
            stopBtn[2] = size;
            soundBtn[0] = sx;
            soundBtn[1] = by;
            soundBtn[2] = size;
        }

        @Override
        public boolean mouseClicked(float mx, float my) {
            // With a 3.5px gap and 1.5px pad on each side, the two hit zones stay 0.5px apart, so
            // the check order never decides a click.
            if (inside(stopBtn, mx, my)) {
                Stage.stopped(!Stage.stopped());
                return true;
            }
            if (inside(soundBtn, mx, my)) {
                Stage.muted(!Stage.muted());
                return true;
            }
            return false;
        }

        private static boolean inside(float[] b, float mx, float my) {
            float pad = 1.5f; // forgiving hit slop around the disc
            return b[2] > 0 && mx >= b[0] - pad && mx <= b[0] + b[2] + pad
                && my >= b[1] - pad && my <= b[1] + b[2] + pad;
        }
    }

    // ── HUD card ────────────────────────────────────────────────────────────

    /**
     * A HUD module rendered live, scaled and centred onto a dedicated backdrop. Stops drawing
     * the HUD once it has thrown.
     */
    @Environment(EnvType.CLIENT)
    private static final class HudCard implements Previewable {
        final HudModule hud;
        /**
         * Never cleared, so a card that failed stays blank for the life of the cached card.
         */
        boolean failed; // latched once a frame throws, so a broken HUD isn't retried every frame

        HudCard(HudModule hud) {
            this.hud = hud;
        }

        @Override
        public float previewHeight(float width) {
            return 90f;
        }

        @Override
        public void drawPreview(class_332 ctx, float x, float y, float w, float h) {
            Ui.gradV(ctx, x, y, w, h, 8f, 0xFF202A3A, 0xFF121822);
            Ui.stroke(ctx, x, y, w, h, 8f, 1f, 0x16FFFFFF);
            if (failed) return;
            float hw, hh; // content size at scale 1
            try {
                // If prepareDraw throws, nothing has been pushed yet, so returning needs no pop.
                hud.prepareDraw(ctx, true);
            } catch (RuntimeException e) {
                failed = true;
                return;
            }
            // The floor of 0.05 keeps the divisions below finite when the scale is zero or
            // negative.
            float sc = Math.max(0.05f, hud.scale.f());
            // Converts back to unscaled size. For example, scaledWidth 60 at scale 1.5 gives 40.
            hw = hud.scaledWidth() / sc;
            hh = hud.scaledHeight() / sc;
            // The negated comparison also catches NaN, which falls back to a 40×12 box.
            if (!(hw > 1) || !(hh > 1)) {
                hw = 40;
                hh = 12;
            }
            // leave room at the bottom of the card
            float top = y + 4f, avail = h - 22f;
            // Fits with 18px horizontal margin, capped at 2.4×. For w 200, h 90 and a 40×12 box:
            // avail 68, and min(182/40, 68/12) = 4.55 is capped to 2.4.
            float s = Math.min(2.4f, Math.min((w - 18f) / hw, avail / hh));

            // Clips the bottom 14px, so the HUD cannot draw into the card's lower strip.
            Ui.pushScissor(ctx, x, y, w, h - 14f);
            Ui.push(ctx);
            Ui.translate(ctx, x + (w - hw * s) / 2f, top + (avail - hh * s) / 2f + 2f);
            Ui.scale(ctx, s, s);
            // The returned value is kept so the finally block can put it back.
            boolean vivid = Ui.setVividHud(true);
            try {
                hud.drawStyled(ctx, 1f, true);
            } catch (RuntimeException e) {
                failed = true;
            } finally {
                Ui.setVividHud(vivid);
                Ui.pop(ctx);
                Ui.popScissor(ctx);
            }
        }
    }
}
