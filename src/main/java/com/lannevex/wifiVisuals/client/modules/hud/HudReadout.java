/*
 * Renders one glance value, chosen by a Kind, as its own HUD element. Each frame prepareDraw
 * formats the value through value(), caches it in shown and sizes the element. draw then lays the
 * value out, inside a glass panel for every kind except SERVER, which draws bare text. For SERVER
 * with the icon setting on, drawContent calls updateIcon, which compares the current server's
 * favicon bytes with a cached copy and, when they change, registers a 64×64 image under the
 * SERVER_ICON id. clearIcon releases that texture; onTick and onDisable call it when the icon is
 * off, no server is known, or the module turns off.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.ServerTickRate;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_642;

/**
 * One small HUD glance readout as its own draggable element (ping / fps / tps / nick / time / server). A
 * user can toggle and drag each one separately; the server readout can also show the server favicon.
 */
@Environment(EnvType.CLIENT)
public final class HudReadout extends HudModule {
    /**
     * Each constant carries the module id passed to the superclass, the slot name returned by
     * slot(), and the glyph id drawn beside the value; its ordinal also staggers the constructor's
     * last position argument.
     */
    @Environment(EnvType.CLIENT)
    public enum Kind {
        PING("hud_ping", "ping", "wifi"),
        FPS("hud_fps", "fps", "monitor"),
        TPS("hud_tps", "tps", "gauge"),
        NICK("hud_nick", "nick", "user"),
        TIME("hud_time", "clock", "clock"),
        SERVER("server_ip", "server", "cloud");

        public final String moduleId;
        public final String slot;
        public final String icon;

        Kind(String moduleId, String slot, String icon) {
            this.moduleId = moduleId;
            this.slot = slot;
            this.icon = icon;
        }
    }

    /** Computed-once 24h clock formatter. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Texture id under which the decoded favicon is registered and later released; being static,
     * every instance names the same id.
     */
    private static final class_2960 SERVER_ICON = WifiVisualsClient.id("dynamic/hud_server");
    /** Body font size (design px). */
    private static final float FONT = 7.4f;
    /** Width the icon glyph spans before its gap (design px). */
    private static final float ICON_WIDTH = 14f;
    /** Line height of the server text (design px). */
    private static final float SERVER_TEXT_HEIGHT = 12f;
    /**
     * Gap between favicon and address, used both side by side and stacked.
     */
    private static final float ICON_GAP = 4f;

    private final Kind kind;
    public final BoolSetting icon;
    /** Server-only PNG favicon size in design-space pixels. */
    public final NumberSetting iconSize;
    /** Where the favicon sits relative to the address. */
    public final ModeSetting iconPosition;
    /**
     * Copy of the favicon bytes last seen by updateIcon, kept even when they were rejected, so the
     * same bytes are not decoded again every frame.
     */
    private byte[] favicon;
    /**
     * True only while a texture is registered under SERVER_ICON; it picks texture over glyph in
     * drawContent and gates the release in clearIcon.
     */
    private boolean iconLoaded;

    /** Formatted value cached by {@link #prepareDraw} so {@link #draw} doesn't re-format it. */
    private String shown = "";

    public HudReadout(Kind kind) {
        // The last super argument is 31 plus 21 per ordinal: PING gets 31, TPS 73 and SERVER 136.
        super(kind.moduleId, kind.icon, 0, 6f, 31f + kind.ordinal() * 21f);
        if (kind != Kind.SERVER) usePanelStyle();
        this.kind = kind;
        // The small glyph is on by default for every kind except SERVER.
        this.icon = add((BoolSetting) new BoolSetting("icon", kind != Kind.SERVER).section("wifi.section.content"));
        // iconSize and iconPosition exist only for SERVER and are null otherwise; every reader
        // checks kind before touching them.
        this.iconSize = kind == Kind.SERVER
                ? (NumberSetting) add(new NumberSetting("icon_size", 10.0, 6.0, 18.0, 1.0)).visibleIf(icon::on) : null;
        this.iconPosition = kind == Kind.SERVER
                ? (ModeSetting) add(new ModeSetting("icon_position", "server_icon_left", "server_icon_left",
                        "server_icon_right", "server_icon_above", "server_icon_below"))
                        .visibleIf(icon::on) : null;
    }

    /** Connection latency ms; 0 in single-player, -1 when unknown ("—"). */
    public static int latency() {
        // Both mc.method_1562() and the player must be present; the entry is found by the player's
        // method_5667 id and its method_2959 value is returned.
        if (mc.method_1562() != null && mc.field_1724 != null) {
            class_640 entry = mc.method_1562().method_2871(mc.field_1724.method_5667());
            if (entry != null) return entry.method_2959();
        }
        // Without an entry the result is 0 when mc.method_1542() is true and -1 otherwise, which
        // value() turns into a dash.
        return mc.method_1542() ? 0 : -1;
    }

    public static String time() {
        return LocalTime.now().format(TIME);
    }

    /**
     * Uses the first label available: the server entry's field_3761, then the single-player text,
     * then the raw remote socket address, then a generic multiplayer text.
     */
    public static String serverAddress() {
        class_642 server = currentServer();
        // A blank or whitespace-only field_3761 falls through; otherwise surrounding whitespace is
        // stripped.
        if (server != null && server.field_3761 != null && !server.field_3761.isBlank()) {
            return server.field_3761.strip();
        }
        if (mc.method_1542()) return Lang.get("wifi.hud.singleplayer");

        class_634 connection = mc.method_1562();
        if (connection != null
                && connection.method_48296().method_10755() instanceof InetSocketAddress socket) {
            // An unresolved socket has no InetAddress, so its host string is used; a resolved one
            // shows the numeric address.
            String host = socket.getAddress() == null
                    ? socket.getHostString() : socket.getAddress().getHostAddress();
            // The default port 25565 is hidden and any other port is appended, with IPv6 hosts
            // bracketed so the colon stays unambiguous: ::1 on 25566 gives [::1]:25566.
            return socket.getPort() == 25565 ? host
                    : (host.contains(":") ? "[" + host + "]" : host) + ":" + socket.getPort();
        }
        return Lang.get("wifi.hud.multiplayer");
    }

    /**
     * Prefers mc.method_1558(); when that is null it falls back to the connection's
     * method_45734(), and returns null when there is no connection either.
     */
    private static class_642 currentServer() {
        class_642 current = mc.method_1558();
        class_634 connection = mc.method_1562();
        return current != null ? current : connection == null ? null : connection.method_45734();
    }

    /** This readout's formatted value. {@code editor} supplies a sensible mock when not in-game. */
    public static String value(Kind kind, boolean editor) {
        return switch (kind) {
            case PING -> {
                int p = latency();
                // Unknown latency shows a dash in game; in the editor it shows 32 ms so the
                // element still has a realistic width.
                yield p < 0 ? (editor ? 32 + " ms" : "— ms") : p + " ms";
            }
            case FPS -> mc.method_47599() + " FPS";
            case TPS -> {
                float tps = ServerTickRate.estimate(mc.field_1687);
                if (!Float.isFinite(tps)) yield editor ? "20.0 TPS" : "— TPS";
                // Rounding by integer tenths avoids any locale decimal separator: 19.96 becomes
                // 200 tenths and prints 20.0, while 19.84 becomes 198 and prints 19.8.
                int tenths = Math.round(tps * 10f);
                yield (tenths / 10) + "." + (tenths % 10) + " TPS";
            }
            case NICK -> mc.method_1548().method_1676();
            case TIME -> time();
            // The fixed mock address appears only in the editor, and only when neither a server
            // entry nor a connection exists.
            case SERVER -> editor && currentServer() == null && mc.method_1562() == null
                    ? "192.0.2.10:25565" : serverAddress();
        };
    }

    /** Content width of a value, including the icon when shown. */
    public float contentWidth(String value) {
        if (kind != Kind.SERVER) return measure(kind, value, icon.on());
        float text = measure(kind, value, false);
        if (!icon.on()) return text;
        // Stacked layouts take the wider of text and icon, while side-by-side layouts add both
        // plus the gap: text 60 with size 10 gives 60 stacked or 74 beside.
        return stackedIcon() ? Math.max(text, iconSize.f()) : text + iconSize.f() + ICON_GAP;
    }

    public float contentHeight() {
        // Without a favicon the height is one 12px text line. Stacked adds the gap and the icon
        // (size 10 gives 26); side by side takes the taller of the two (12).
        if (kind != Kind.SERVER || !icon.on()) return SERVER_TEXT_HEIGHT;
        return stackedIcon() ? SERVER_TEXT_HEIGHT + ICON_GAP + iconSize.f()
                : Math.max(SERVER_TEXT_HEIGHT, iconSize.f());
    }

    /**
     * Only valid for SERVER, since iconPosition is null for the other kinds.
     */
    private boolean stackedIcon() {
        return iconPosition.is("server_icon_above") || iconPosition.is("server_icon_below");
    }

    /** The slot name of this readout. */
    public String slot() {
        return kind.slot;
    }

    /** Design-px width of a value plus the optional leading icon. */
    public static float measure(Kind kind, String value, boolean icon) {
        // SERVER is measured with the same font drawValue uses for it, and the other kinds with
        // the bold design font at FONT, so measured and drawn widths match.
        float w = kind == Kind.SERVER
                ? mc.field_1772.method_1727(value)
                : Ui.width(Fonts.BOLD, value, FONT);
        return w + (icon ? ICON_WIDTH : 0f);
    }

    /** Normal readouts keep their panel geometry; only the server readout uses vanilla text. */
    public void drawContent(class_332 g, String value, float x, float cy) {
        if (kind != Kind.SERVER || !icon.on()) {
            drawValue(g, kind, value, x, cy, icon.on());
            return;
        }
        // Refreshes the texture before layout so iconLoaded reflects the current server's favicon
        // this frame.
        updateIcon();
        int size = iconSize.i();
        float text = measure(kind, value, false);
        float textX = x;
        float textMid = cy;
        float iconX = x;
        float iconY = cy - size * 0.5f;
        // Stacked: both parts are centred within the wider of icon and text, and the whole block
        // of contentHeight is centred on cy.
        if (stackedIcon()) {
            float width = Math.max(size, text);
            textX += (width - text) / 2f;
            iconX += (width - size) / 2f;
            float top = cy - contentHeight() / 2f;
            boolean above = iconPosition.is("server_icon_above");
            // For example, cy 14 with size 10 gives contentHeight 26 and top 1. Above puts the
            // icon at 1 and the text midline at 21; below puts the text midline at 7 and the icon
            // at 17.
            iconY = above ? top : top + SERVER_TEXT_HEIGHT + ICON_GAP;
            textMid = top + SERVER_TEXT_HEIGHT / 2f + (above ? size + ICON_GAP : 0f);
        } else if (iconPosition.is("server_icon_right")) {
            iconX += text + ICON_GAP;
        } else {
            textX += size + ICON_GAP;
        }

        if (iconLoaded) {
            // Puts the UI fade into the alpha byte and keeps RGB white, so the texture fades with
            // the rest of the HUD.
            int alpha = (int) (Ui.alpha() * 255) << 24;
            Gui.texture(g, SERVER_ICON, Math.round(iconX), Math.round(iconY), size, size,
                    alpha | 0xFFFFFF);
        } else {
            // With no usable favicon, the kind's glyph fills the same box in the accent colour.
            Ui.icon(g, kind.icon, iconX, iconY, size, Theme.accent(0.1f));
        }
        drawValue(g, kind, value, textX, textMid, false);
    }

    /**
     * cy is the vertical centre of the line. With icon true, a 9px glyph is centred on it and the
     * text starts ICON_WIDTH further right.
     */
    public static void drawValue(class_332 g, Kind kind, String value, float x, float cy, boolean icon) {
        if (icon) {
            Ui.icon(g, kind.icon, x, cy - 4.5f, 9f, Theme.accent(0.1f));
            x += ICON_WIDTH;
        }
        if (kind == Kind.SERVER) {
            int alpha = Math.round(Ui.alpha() * 255f);
            // Nearly transparent text (alpha below 5) is skipped; otherwise it is drawn from 4px
            // above cy with the fade in the alpha byte.
            if (alpha >= 5) g.method_25303(mc.field_1772, value, Math.round(x), Math.round(cy - 4f),
                    (alpha << 24) | 0xFFFFFF);
        } else {
            Ui.textMid(g, Fonts.BOLD, value, x, cy, FONT, 0xFFE9EEF5);
        }
    }

    @Override
    public void prepareDraw(class_332 g, boolean editor) {
        // Formatting once here gives draw the same string that was measured, so size and content
        // agree.
        shown = value(kind, editor);
        float w = contentWidth(shown);
        // The extra ICON_WIDTH pads panel kinds by 7px on each side, matching draw's x of 7, and
        // their fixed height of 18 is centred at 9; SERVER has no panel and gets only 2px of extra
        // height.
        size(w + (kind == Kind.SERVER ? 0f : ICON_WIDTH),
                kind == Kind.SERVER ? contentHeight() + 2f : 18f);
    }

    @Override
    public void draw(class_332 g, float tickDelta, boolean editor) {
        // shown holds whatever prepareDraw last cached, and is empty before its first call.
        if (kind == Kind.SERVER) drawContent(g, shown, 0f, height * 0.5f);
        else {
            Glass.panel(g, 0f, 0f, width, height, 7f);
            drawContent(g, shown, 7f, 9f);
        }
    }

    @Override
    public void onTick() {
        // updateIcon runs only while drawing with the icon on, so the texture is released here
        // once the icon is off or no server is known.
        if (kind == Kind.SERVER && (!icon.on() || currentServer() == null)) clearIcon();
    }

    @Override
    public void onDisable() {
        if (kind == Kind.SERVER) clearIcon();
    }

    private void updateIcon() {
        class_642 server = currentServer();
        byte[] bytes = server == null ? null : server.method_49306();
        // Arrays.equals also treats two nulls as equal, so a server without a favicon costs
        // nothing per frame.
        if (Arrays.equals(bytes, favicon)) return;
        clearIcon();
        // The copy is stored before the checks below, so rejected bytes are remembered and not
        // retried until they change.
        favicon = bytes == null ? null : bytes.clone();
        // Nothing is decoded when there is no favicon or it exceeds 64 KiB.
        if (bytes == null || bytes.length > 64 * 1024) return;
        class_1011 image = null;
        try {
            // A null from class_642.method_53885 rejects the bytes before decoding.
            if (class_642.method_53885(bytes) == null) return;
            image = class_1011.method_49277(bytes);
            // Only a 64×64 image is registered; any other size is closed, and the glyph is drawn
            // instead.
            if (image.method_4307() != 64 || image.method_4323() != 64) {
                image.close();
                return;
            }
            Mc.registerLinearTexture(SERVER_ICON, image, "HUD server icon");
            iconLoaded = true;
        } catch (IOException | RuntimeException ignored) {
            if (image != null) image.close();
        }
    }

    private void clearIcon() {
        // The texture is released only if one was registered; the cached bytes reset either way,
        // so the next updateIcon compares afresh.
        if (iconLoaded) mc.method_1531().method_4615(SERVER_ICON);
        favicon = null;
        iconLoaded = false;
    }

}
