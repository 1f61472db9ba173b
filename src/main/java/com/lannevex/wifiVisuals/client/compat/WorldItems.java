package com.lannevex.wifiVisuals.client.compat;

import com.lannevex.wifiVisuals.client.mixin.ItemIconLayerAccessor;
import com.lannevex.wifiVisuals.client.mixin.ItemIconStateAccessor;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_9334;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Queues item draws and renders them into a given command queue, facing the camera. Also
 * reads the sprites and tinted layers of an item's gui model.
 */
@Environment(EnvType.CLIENT)
public final class WorldItems {
    private WorldItems() {
    }

    @Environment(EnvType.CLIENT)
    private record Request(class_1799 stack, float x, float y, float z, float size, boolean upright) {
    }

    /**
     * A static queue shared by every caller. add fills it, and any flush past the empty check
     * empties it.
     */
    private static final List<Request> QUEUE = new ArrayList<>();
    private static final int LIGHT = 15728880;
    /**
     * iconSprite and armorIconLayers both overwrite this one state, so a result must be read
     * before the next call.
     */
    private static final class_10444 ICON_MODEL = new class_10444();
    private static final class_5819 ICON_RANDOM = class_5819.method_43049(0L);

    /** The sprite of the stack's gui item model. */
    public static class_1058 iconSprite(class_1799 stack) {
        class_310 mc = class_310.method_1551();
        mc.method_65386().method_65598(ICON_MODEL, stack, class_811.field_4317, mc.field_1687, null, 0);
        // The seed is reset on every call, so the same stack always picks the same sprite.
        ICON_RANDOM.method_43052(0L);
        return ICON_MODEL.method_65603(ICON_RANDOM);
    }

    @Environment(EnvType.CLIENT)
    public record IconLayer(class_1058 sprite, int tint) {
    }

    /**
     * The south-facing quads of the stack's gui model, one entry per distinct sprite and tint,
     * in model order. Empty unless the stack has the checked tag or one of the checked components.
     */
    public static List<IconLayer> armorIconLayers(class_1799 stack) {
        if (!stack.method_31573(class_3489.field_48803)
                && !stack.method_57826(class_9334.field_49644)
                && !stack.method_57826(class_9334.field_49607)) {
            return List.of();
        }
        class_310 mc = class_310.method_1551();
        mc.method_65386().method_65598(ICON_MODEL, stack, class_811.field_4317, mc.field_1687, null, 0);
        List<IconLayer> result = new ArrayList<>(3);
        ItemIconStateAccessor state = (ItemIconStateAccessor) ICON_MODEL;
        class_10444.class_10446[] layers = state.getWifiIconLayers();
        for (int i = 0; i < state.getWifiLayerCount(); i++) {
            class_10444.class_10446 layer = layers[i];
            int[] tints = ((ItemIconLayerAccessor) (Object) layer).getWifiTints();
            appendIconLayers(result, layer.method_67997(), tints);
        }
        return result;
    }

    /** South-facing quads of one layer, each with its tint, or opaque white without one. */
    private static void appendIconLayers(List<IconLayer> result, List<class_777> quads, int[] tints) {
        for (class_777 quad : quads) {
            if (quad.comp_3723() != class_2350.field_11035) {
                continue;
            }
            int index = quad.comp_3722();
            // A negative or out-of-range index, or a missing tint array, gives opaque white. Any
            // other tint gets full alpha, so 0x3F76E4 becomes 0xFF3F76E4.
            int tint = (index < 0 || tints == null || index >= tints.length)
                    ? 0xFFFFFFFF : tints[index] | 0xFF000000;
            IconLayer icon = new IconLayer(quad.comp_3724(), tint);
            // Duplicates are judged by record equality on sprite and tint, so the first occurrence
            // keeps its model order.
            if (!result.contains(icon)) {
                result.add(icon);
            }
        }
    }

    public static void add(class_1799 stack, float x, float y, float z, float size) {
        add(stack, x, y, z, size, false);
    }

    /**
     * Queue an item draw; {@code size} is its rendered scale, {@code upright}
     * keeps an item quad facing the camera with world-up.
     */
    public static void add(class_1799 stack, float x, float y, float z, float size, boolean upright) {
        // Null stacks, empty stacks and sizes under 0.002 are dropped without queueing.
        if (stack == null || stack.method_7960() || size < 0.002F) {
            return;
        }
        QUEUE.add(new Request(stack.method_7972(), x, y, z, size, upright));
    }

    /**
     * The camera rotation reduced to its horizontal heading, so upright items stay vertical.
     */
    private static Quaternionf upright(Quaternionf camera) {
        // The camera's right axis is flattened onto the horizontal plane. If it is almost
        // vertical, world X is used instead, so the normalize never sees a zero vector.
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera);
        right.y = 0.0F;
        if (right.lengthSquared() < 1.0E-6F) {
            right.set(1.0F, 0.0F, 0.0F);
        }
        right.normalize();
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
        // right is horizontal and unit length, and up is world Y, so the three columns form the
        // orthonormal basis that setFromNormalized expects. For example, right (1,0,0) gives back
        // (0,0,1).
        Vector3f back = new Vector3f(right).cross(up);
        return new Quaternionf().setFromNormalized(new Matrix3f(right, up, back));
    }

    public static void clear() {
        QUEUE.clear();
    }

    /**
     * Draw the queued items into {@code queue}, then clear the queue.
     */
    public static void flush(class_11659 queue, class_4587 matrices) {
        if (QUEUE.isEmpty()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        try {
            if (mc.field_1687 == null || queue == null || matrices == null) {
                return;
            }
            // In the preview, items face the stage rotation instead of the game camera.
            Quaternionf rot = new Quaternionf(Scene.preview()
                    ? WorldDraw.rotation() : mc.field_1773.method_19418().method_23767());
            Quaternionf flat = upright(rot);
            for (Request r : QUEUE) {
                class_10444 state = new class_10444();
                mc.method_65386().method_65598(state, r.stack(), class_811.field_4317, mc.field_1687, null, 0);
                if (state.method_65606()) {
                    continue;
                }
                // Each item is pushed and popped, so translation, rotation and scale never carry
                // over to the next item.
                matrices.method_22903();
                matrices.method_46416(r.x(), r.y(), r.z());
                matrices.method_22907(r.upright() ? flat : rot);
                matrices.method_22905(r.size(), r.size(), r.size());
                state.method_65604(matrices, queue, LIGHT, class_4608.field_21444, 0);
                matrices.method_22909();
            }
        } finally {
            // The queue is cleared even on an early return or a throw, so items queued while there
            // is no world are dropped, not drawn on a later frame.
            QUEUE.clear();
        }
    }
}
