/*
 * Overrides the limb pose of player models on the client. The static hooks stopsWalk and pose
 * first find the active instance: on the preview stage that is the previewed module, and otherwise
 * the registered module if it is enabled. They then check whether the entity id is a target and
 * write rotations onto the arm and leg parts. Settings choose raised arms with a swing-driven
 * chop, plus one of three fixed leg poses. preview runs the walk scene and calls the hero's
 * method_6104 whenever t % 26 == 20.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_630;

/** No-walk + arm/leg preset for player models — players only. */
@Environment(EnvType.CLIENT)
public class PlayerAnimations extends com.lannevex.wifiVisuals.client.core.module.Module {

    public final BoolSetting noWalk = add(new BoolSetting("no_walk", true));
    // Arms raise as the home pose; swinging throws the swinging arm forward
    // in a chop.
    public final ModeSetting arms = add(new ModeSetting("arms", "normal", "normal", "up"));
    /**
     * Scales the chop strength k in armsUp; at 0 the arms stay in the raised pose even while
     * swinging.
     */
    public final NumberSetting hitSwing = (NumberSetting) add(new NumberSetting("hit_swing", 1.0, 0, 1.5, 0.05))
        .visibleIf(() -> arms.is("up"));
    public final ModeSetting legs = add(new ModeSetting("legs",
        "normal", "normal", "spread", "split", "sit"));
    /**
     * Taken in degrees and converted to radians in pose, where the right leg gets the negative
     * angle and the left leg the positive one.
     */
    public final NumberSetting splitAngle = (NumberSetting) add(new NumberSetting("split_angle", 80, 10, 90, 1).unit("°"))
        .visibleIf(() -> legs.is("split"));

    // Targets
    public final BoolSetting self = add((BoolSetting) new BoolSetting("self", true).section("wifi.section.targets"));
    public final BoolSetting players = add(new BoolSetting("players", true));

    public PlayerAnimations() { super("player_animations", Category.ENTITY, "move"); }

    /**
     * Raised arms take precedence over the leg mode in the label; null means both arms and legs
     * are normal.
     */
    @Override public String suffix() {
        if (arms.is("up")) return arms.modeName("up");
        return legs.is("normal") ? null : legs.modeName(legs.get());
    }

    @Override public Play preview() {
        return new Plays.Over(Plays.walk(this)) {
            @Override public void tick(Stage s, int t) {
                super.tick(s, t);
                if (t % 26 == 20) s.hero().entity.method_6104(class_1268.field_5808);
            }
        };
    }

    /**
     * While previewing, only the previewed module counts, so it works even if disabled; otherwise
     * null when there is no module registry or the module is off.
     */
    private static PlayerAnimations active() {
        if (Stage.previewing())
            return Stage.previewed() instanceof PlayerAnimations p ? p : null;
        var p = Wifi.modules() == null ? null : Wifi.modules().get(PlayerAnimations.class);
        return p != null && p.isEnabled() ? p : null;
    }

    /**
     * Every id applies in preview. The local player is skipped when
     * mc.field_1690.method_31044().method_31034() is true; otherwise self covers the local player
     * and players covers everyone else.
     */
    private boolean applies(int id) {
        if (Stage.previewing()) return true;
        var mc = class_310.method_1551();
        boolean me = mc.field_1724 != null && mc.field_1724.method_5628() == id;
        if (me && mc.field_1690.method_31044().method_31034()) return false;
        return me ? self.on() : players.on();
    }

    /** No-walk governs the walk animation; special poses are left alone. */
    public static boolean stopsWalk(int id, boolean special) {
        PlayerAnimations m = active();
        return m != null && m.noWalk.on() && !special && m.applies(id);
    }

    private static final float ARMS_SPREAD = 0.22f;

    /** Overrides arms/legs on the player model. */
    public static void pose(int id, boolean special, float age, float swing, boolean rightSwings,
            class_630 rightArm, class_630 leftArm, class_630 rightLeg, class_630 leftLeg) {
        PlayerAnimations m = active();
        // Arms are set before legs; "normal" legs match no case, so the incoming leg angles are
        // kept.
        if (m == null || special || !m.applies(id)) return;
        if (m.arms.is("up")) armsUp(m, age, swing, rightSwings, rightArm, leftArm);
        switch (m.legs.get()) {
            case "spread" -> {
                rightLeg.field_3654 = 0; rightLeg.field_3675 = 0; rightLeg.field_3674 = 0.3f;
                leftLeg.field_3654 = 0; leftLeg.field_3675 = 0; leftLeg.field_3674 = -0.3f;
            }
            case "split" -> {
                // With 80 degrees, a is about 1.396, so field_3654 becomes -1.396 on the right leg
                // and +1.396 on the left.
                float a = (float) Math.toRadians(m.splitAngle.f());
                rightLeg.field_3654 = -a; rightLeg.field_3675 = 0; rightLeg.field_3674 = 0;
                leftLeg.field_3654 = a; leftLeg.field_3675 = 0; leftLeg.field_3674 = 0;
            }
            case "sit" -> {
                rightLeg.field_3654 = -1.4137167f; rightLeg.field_3675 = 0.31415927f; rightLeg.field_3674 = 0.07853982f;
                leftLeg.field_3654 = -1.4137167f; leftLeg.field_3675 = -0.31415927f; leftLeg.field_3674 = -0.07853982f;
            }
        }
    }

    /** Arms raised with a slight sway; a swing drives a sine-shaped chop. */
    private static void armsUp(PlayerAnimations m, float age, float swing,
            boolean rightSwings, class_630 rightArm, class_630 leftArm) {
        // Sway peaks at 0.04 rad and repeats every 2π/0.067, about 93.8 age units; the two arms
        // sway in mirror, starting from -π on field_3654.
        float sway = (float) Math.sin(age * 0.067f) * 0.04f;
        rightArm.field_3654 = (float) -Math.PI + sway;
        rightArm.field_3675 = 0;
        rightArm.field_3674 = -ARMS_SPREAD - sway * 0.5f;
        leftArm.field_3654 = (float) -Math.PI - sway;
        leftArm.field_3675 = 0;
        leftArm.field_3674 = ARMS_SPREAD + sway * 0.5f;
        if (swing <= 0) return; // no swing → stay in the raised pose

        // The square root pulls the peak early: swing 0.25 gives sqrt 0.5, so sin(π/2) = 1; swing
        // 1 gives sin π = 0, returning the arm to the pose. With hitSwing at its 1.5 limit, k
        // reaches 1.5.
        float k = (float) Math.sin(Math.sqrt(Math.min(1f, swing)) * Math.PI)
            * m.hitSwing.f();
        class_630 arm = rightSwings ? rightArm : leftArm;
        class_630 other = rightSwings ? leftArm : rightArm;
        arm.field_3654 += 2.15f * k;                        // chop forward
        arm.field_3675 += (rightSwings ? -0.4f : 0.4f) * k; // cross in front of body
        // The clamp keeps the factor from going negative when k exceeds 1: k = 1.5 gives 0, not
        // -0.5, so the spread is zeroed rather than flipped.
        arm.field_3674 *= 1f - Math.min(1f, k);             // snap back to center
        other.field_3654 -= 0.30f * k;                      // counterbalance
    }
}
