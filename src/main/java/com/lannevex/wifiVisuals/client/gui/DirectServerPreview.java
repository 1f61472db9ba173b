package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.compat.ServerPing;

import java.io.IOException;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5244;
import net.minecraft.class_5481;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_644;
import net.minecraft.class_8573;

/** The Direct Connect dialog's server preview: the server-list entry for the
 *  typed address, pinged live.
 *
 *  Every address is pinged through a throwaway {@link Request}. A ping that
 *  fails, times out or throws ends in the stock cannot-connect row; this
 *  preview cannot throw into the dialog above it. */
@Environment(EnvType.CLIENT)
public final class DirectServerPreview implements AutoCloseable {
    /** The filled strip's height: one server row. */
    public static final int HEIGHT = 36;

    private static final int ICON_SIZE = 32;
    private static final int TEXT_OFFSET = ICON_SIZE + 3;
    /**
     * Ping limits in milliseconds. The number of limits a ping reaches picks the bar sprite: 320
     * ms reaches 150 and 300, so bars = 2 and PING[2] is drawn, while anything under 150 ms draws
     * PING[4].
     */
    private static final int[] PING_LIMITS = {150, 300, 600, 1000};
    /**
     * Each set holds five sprites suffixed 1 to 5, so indices 0 to 4 match 4 - bars and the
     * pinging phase.
     */
    private static final class_2960[] PING = bars("ping_");
    private static final class_2960[] PINGING = bars("pinging_");
    private static final class_2960 UNREACHABLE = sprite("unreachable");
    private static final class_2960 INCOMPATIBLE = sprite("incompatible");

    /** Debounce: ignore the trickle of single keystrokes while typing. */
    private static final long DEBOUNCE_MS = 400L;
    /** Give up on a ping after this long. */
    private static final long TIMEOUT_MS = 6000L;
    /** Skip oversized favicons. */
    private static final int MAX_ICON_BYTES = 128 * 1024;

    private final class_310 client;
    private final class_8573 icon;
    private final int width;

    /** The address currently previewed, stripped. */
    private String address = "";
    /** Status line shown in place of the MOTD; null once the server answered. */
    private class_2561 status = class_5244.field_39003;
    private List<class_5481> motd = List.of();
    private class_2561 players = class_5244.field_39003;
    /**
     * -1 means no ping was measured; render shows the unreachable sprite and the no-connection
     * tooltip for it.
     */
    private long ping = -1;
    /** The server speaks another protocol than this client: incompatible ping bars. */
    private boolean incompatible;
    /** Connects scheduled after the typing pause; 0 = not pending. */
    private long startAt;
    /**
     * The running ping, or null when idle; stopRequest is the only place that clears it.
     */
    private Request request;

    public DirectServerPreview(class_310 client, int width) {
        this.client = client;
        this.width = width;
        this.icon = class_8573.method_52202(client.method_1531(), "wifi-visuals/direct-connection");
    }

    /** The field's responder: a fresh address resets everything and debounces the ping. */
    public void setAddress(String address) {
        String next = address.strip();
        // An unchanged stripped address keeps the running ping and its result, so whitespace-only
        // edits never restart it.
        if (this.address.equals(next)) return;
        // The old request is dropped first, so its result can never be applied to the new address.
        stopRequest();
        this.icon.method_52198();

        this.address = next;
        this.players = class_5244.field_39003;
        this.motd = List.of();
        this.startAt = 0;
        this.ping = -1;
        this.incompatible = false;

        if (this.address.isEmpty()) {
            this.status = class_5244.field_39003;
            return;
        }
        if (!class_639.method_36224(this.address)) {
            // Not a parseable address: there is nothing to ping.
            this.status = class_2561.method_43471("wifi.direct_connect.invalid").method_27692(class_124.field_1061);
            return;
        }

        this.status = class_2561.method_43471("multiplayer.status.pinging");
        // Every keystroke pushes the start 400 ms later, so fast typing pings only once, after the
        // pause.
        this.startAt = class_156.method_658() + DEBOUNCE_MS;
    }

    /** Call once per GUI tick: debounced connect, per-tick query, completion. */
    public void tick() {
        long now = class_156.method_658();
        if (this.startAt != 0 && now >= this.startAt) {
            // Cleared before scheduling, so each debounce starts exactly one connect.
            this.startAt = 0;
            // The deadline counts from scheduling, so a slow dial uses up part of the 6 s timeout.
            Request pending = new Request(this.address, now + TIMEOUT_MS);
            this.request = pending;
            // Read here on the client thread, before the worker runs.
            boolean nativeTransport = this.client.field_1690.method_1639();
            // The connect dials synchronously; it gets its own thread.
            class_156.method_27958().execute(() -> pending.start(nativeTransport));
        }

        Request request = this.request;
        if (request == null) return;
        // The query is pumped only once the worker has set ready, so the client thread never uses
        // the pinger while the connect is still dialing.
        if (request.ready) request.pinger.method_3000();

        // Finished on a complete status, a failed connect or the deadline. failed is read only
        // after ready is seen; it is written before the volatile write to ready, so it is visible.
        if (request.completed || (request.ready && request.failed) || now >= request.deadline) {
            class_642 info = request.info;
            // A result is shown only if a MOTD arrived and either the status completed or a real
            // player count came in before the timeout. Anything else is cannot-connect.
            if (info.field_3757 != null && (request.completed
                    || (info.field_3753 != null && !class_5244.field_39003.equals(info.field_3753)))) {
                this.status = null;
                this.motd = this.client.field_1772.method_1728(info.field_3757, Math.max(1, this.width - TEXT_OFFSET));

                // A complete status is trusted; a timeout keeps whatever
                // player count had already arrived.
                this.incompatible = info.field_3756 != request.protocol;
                // When incompatible, field_3760 is shown in red in place of the player count.
                this.players = this.incompatible ? info.field_3760.method_27661().method_27692(class_124.field_1061)
                        : (info.field_3753 == null ? class_5244.field_39003 : info.field_3753);
                this.ping = info.field_3758;

                // Bad icon data must never throw into the dialog above us.
                byte[] favicon = info.method_49306();
                // Favicons over 131072 bytes (128 KiB) are not loaded at all.
                if (favicon != null && favicon.length <= MAX_ICON_BYTES) {
                    try {
                        this.icon.method_52199(class_1011.method_49277(favicon));
                    } catch (IOException | IllegalArgumentException ignored) {
                    }
                }
            } else {
                this.status = class_2561.method_43471("multiplayer.status.cannot_connect")
                        .method_27692(class_124.field_1061);
            }
            // Either outcome ends the request; later ticks return early until a new address starts
            // another one.
            stopRequest();
        }
    }

    /** One row of the server list: background strip, icon, address, player
     *  count, MOTD or status line, and ping bars. */
    public void render(class_332 ctx, class_327 font, int centerX, int y, int mouseX, int mouseY) {
        // With an empty address nothing is drawn, not even the strip.
        if (this.address.isEmpty()) return;
        int left = centerX - this.width / 2;
        int textX = left + TEXT_OFFSET;
        int iconRight = left + this.width - 10;
        // The player count is right-aligned 5 px left of the ping sprite. The address is trimmed
        // to end 4 px before the count.
        int playersLeft = iconRight - 5 - font.method_27525(this.players);

        ctx.method_25294(left - 4, y - 3, left + this.width + 4, y + HEIGHT - 1, 0x55090B10); // list fill
        ctx.method_25294(left - 4, y - 3, left + this.width + 4, y - 2, 0x20FFFFFF);          // sheen
        ctx.method_25294(left - 4, y + HEIGHT - 2, left + this.width + 4, y + HEIGHT - 1, 0x36000000); // bottom self-shadow

        Gui.texture(ctx, this.icon.method_52201(), left, y, ICON_SIZE, ICON_SIZE, -1);
        ctx.method_25303(font, font.method_27523(this.address, Math.max(0, playersLeft - textX - 4)), textX, y + 1, -1);
        ctx.method_27535(font, this.players, playersLeft, y + 1, 0xFF808080);

        if (this.status != null) {
            ctx.method_27535(font, this.status, textX, y + 12, 0xFF808080);
        } else {
            // At most two MOTD lines are drawn, 9 px apart, inside the 36 px row.
            for (int i = 0; i < Math.min(this.motd.size(), 2); i++) {
                class_5481 line = this.motd.get(i);
                ctx.method_35720(font, line, textX, y + 12 + 9 * i, 0xFF808080);
            }
        }

        // Ping bars with their tooltip.
        boolean pinging = this.request != null || this.startAt != 0;
        int bars = 0;
        while (bars < PING_LIMITS.length && this.ping >= PING_LIMITS[bars]) bars++;
        // phase runs 0..7 in 100 ms steps. min(phase, 8 - phase) gives 0,1,2,3,4,3,2,1, so the
        // pinging sprite sweeps all five frames and back.
        int phase = (int) ((class_156.method_658() / 100) % 8);
        // Incompatible takes precedence over pinging. A ping still below 0 after finishing means
        // unreachable.
        class_2960 pingSprite = this.incompatible ? INCOMPATIBLE
                : pinging ? PINGING[Math.min(phase, 8 - phase)]
                : this.ping < 0 ? UNREACHABLE : PING[4 - bars];
        Gui.sprite(ctx, pingSprite, iconRight, y, 10, 8);
        if (mouseX >= iconRight && mouseX < iconRight + 10 && mouseY >= y && mouseY < y + 8) {
            class_2561 tooltip = this.incompatible ? class_2561.method_43471("multiplayer.status.incompatible")
                    : this.status != null ? this.status
                    : this.ping < 0 ? class_2561.method_43471("multiplayer.status.no_connection")
                    : class_2561.method_43469("multiplayer.status.ping", this.ping);
            ctx.method_51438(font, tooltip, mouseX, mouseY);
        }
    }

    private static class_2960[] bars(String prefix) {
        class_2960[] sprites = new class_2960[5];
        for (int i = 0; i < sprites.length; i++) sprites[i] = sprite(prefix + (i + 1));
        return sprites;
    }

    private static class_2960 sprite(String name) {
        return class_2960.method_60656("server_list/" + name);
    }

    private void stopRequest() {
        if (this.request != null) {
            this.request.stop();
            this.request = null;
        }
    }

    @Override
    public void close() {
        stopRequest();
        this.icon.close();
    }

    /** One throwaway status pinger plus its handshake state. The connect
     *  runs on a worker thread; the flags it sets are read on the client thread. */
    @Environment(EnvType.CLIENT)
    private static final class Request {
        private final class_644 pinger = new class_644();
        private final class_642 info;
        private final int protocol;
        private final long deadline;
        /**
         * These flags cross threads. failed is plain because it is written before the volatile
         * write to ready and read only after ready is seen.
         */
        private volatile boolean ready, completed, stopped;
        private boolean failed;

        private Request(String address, long deadline) {
            this.info = new class_642(address, address, class_642.class_8678.field_45611);
            this.protocol = info.field_3756;
            // Starts at -1, so a reply without a ping measurement keeps the unreachable state.
            this.info.field_3758 = -1;
            this.deadline = deadline;
        }

        private void start(boolean nativeTransport) {
            // Stopped before the worker ran: never dial.
            if (this.stopped) return;
            // completed fires off-thread: a single volatile write is the whole handshake.
            try {
                ServerPing.start(this.pinger, this.info, () -> this.completed = true, nativeTransport);
            } catch (IOException | RuntimeException ignored) {
                this.failed = true;
            } finally {
                this.ready = true;
                // Stopped before the connect finished: close the pinger now.
                if (this.stopped) this.pinger.method_3004();
            }
        }

        private void stop() {
            this.stopped = true;
            // If the connect is still running, the finally block in start sees stopped and closes
            // the pinger instead.
            if (this.ready) this.pinger.method_3004();
        }
    }
}
