package com.lannevex.wifiVisuals.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_641;
import net.minecraft.class_642;

/** The server list with the built-in server pinned to row 0. */
@Environment(EnvType.CLIENT)
public final class PinnedServerList extends class_641 {
    /**
     * The same instance is returned for every row-0 lookup, so isPinned can compare by identity.
     */
    private final class_642 pinned = new BuiltInServer();

    @Environment(EnvType.CLIENT)
    private static final class BuiltInServer extends class_642 {
        private BuiltInServer() {
            super("Sample Server", System.getProperty("wifi.pinned.address", "play.sample-server.example"),
                    class_642.class_8678.field_45611);
        }

        /** The built-in server's resource-pack policy is fixed. */
        @Override
        public class_642.class_643 method_2990() {
            return class_642.class_643.field_3768;
        }
    }

    public PinnedServerList(class_310 client) {
        super(client);
    }

    public boolean isPinned(class_642 info) {
        return info == this.pinned;
    }

    public static boolean isBuiltIn(class_642 info) {
        return info instanceof BuiltInServer;
    }

    @Override
    public class_642 method_2982(int index) {
        // Row 0 is the pinned entry; row n reads stored index n - 1.
        return index == 0 ? this.pinned : super.method_2982(index - 1);
    }

    @Override
    public int method_2984() {
        // The count includes the pinned row, so an empty stored list still reports 1.
        return super.method_2984() + 1;
    }

    // Guard the persisted list against the built-in entry; real indices are shifted by one.

    @Override
    public void method_2988(class_642 info, boolean hidden) {
        // The built-in entry is never written to the stored list.
        if (!isBuiltIn(info)) super.method_2988(info, hidden);
    }

    @Override
    public void method_2983(class_642 info) {
        if (!isBuiltIn(info)) super.method_2983(info);
    }

    @Override
    public void method_2980(int index, class_642 info) {
        // Setting row 0 is ignored, so the pinned row cannot be replaced.
        if (index != 0 && !isBuiltIn(info)) super.method_2980(index - 1, info);
    }

    /** Swap offsets both indices by one: the pinned row is stationary,
     *  so swapping with it must not touch the real list. */
    @Override
    public void method_2985(int a, int b) {
        if (a == 0 || b == 0) return;
        class_642 first = method_2982(a), second = method_2982(b);
        // Calls super with indices already shifted, since the overriding setter would shift them a
        // second time.
        super.method_2980(a - 1, second);
        super.method_2980(b - 1, first);
        this.method_2987(); // save
    }
}
