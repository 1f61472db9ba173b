/*
 * Replaces the client player's eating sound with a chosen pack and applies the module's volume and
 * pitch. playBite handles each bite; other eaters, or a disabled module, play the vanilla sound
 * unchanged. On the finishing bite it stores a FinishCue so that handleFinishPacket can catch the
 * matching sound packet within 0.5 s and replay it with the same gain and pitch, or mute it when a
 * pack replaced the vanilla sound. Volumes above 1 go through playBoosted; otherwise the normal
 * entity sound call is used.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.CustomSounds;
import com.lannevex.wifiVisuals.client.core.util.Sounds;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1111;
import net.minecraft.class_1146;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2767;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

@Environment(EnvType.CLIENT)
public final class EatSounds extends com.lannevex.wifiVisuals.client.core.module.Module {
    /**
     * Pack ids; CLASSIC has no case in playBite's switch, so it reaches the default branch and
     * keeps the vanilla sound.
     */
    private static final String CLASSIC = "eat_minecraft", WIFICRAFT = "eat_wificraft", CRUNCH = "eat_crunch", MAGIC = "eat_magic",
            CARROT = "eat_carrot", COOKIE = "eat_cookie", CRISPS = "eat_crisps";
    private static final String[] PACKS = {CLASSIC, WIFICRAFT, CRUNCH, MAGIC, CARROT, COOKIE, CRISPS};

    public final ModeSetting normalSound = add(new ModeSetting("normal_sound", CLASSIC, PACKS));
    /**
     * A percentage from 0 to 300, divided by 100 into a gain multiplier.
     */
    public final NumberSetting volume = add(new NumberSetting("volume", 100, 0, 300, 1).unit("%"));
    public final NumberSetting pitch = add(new NumberSetting("pitch", 1.0, 0.5, 2.0, 0.05).unit("×"));
    public final BoolSetting randomizePitch = add(new BoolSetting("randomize_pitch", false));
    public final BoolSetting differentGoldenApple = add(new BoolSetting("different_golden_apple", false));
    /**
     * visibleIf only hides the setting; packFor checks the toggle as well, so a hidden choice is
     * never used.
     */
    public final ModeSetting goldenAppleSound = (ModeSetting) add(new ModeSetting("golden_apple_sound", CRUNCH, PACKS))
            .visibleIf(differentGoldenApple::on);
    public final BoolSetting differentEnchantedApple = add(new BoolSetting("different_enchanted_apple", false));
    public final ModeSetting enchantedAppleSound = (ModeSetting) add(new ModeSetting("enchanted_apple_sound", MAGIC, PACKS))
            .visibleIf(differentEnchantedApple::on);

    @Environment(EnvType.CLIENT)
    private record FinishCue(UUID player, class_3414 vanilla, class_243 position, long time, float gain, float pitch) {}

    /**
     * Only one cue is pending at a time; a newer finishing bite overwrites or clears it.
     */
    private FinishCue finishCue;

    public EatSounds() {
        super("eat_sounds", Category.ENTITY, "bell");
    }

    /**
     * The golden apple check comes first; any other item, or a disabled toggle, uses the normal
     * pack.
     */
    private String packFor(class_1799 stack) {
        if (stack.method_31574(class_1802.field_8463) && differentGoldenApple.on()) return goldenAppleSound.get();
        if (stack.method_31574(class_1802.field_8367) && differentEnchantedApple.on()) return enchantedAppleSound.get();
        return normalSound.get();
    }

    @Override
    public void onDisable() {
        finishCue = null;
    }

    /**
     * Returns the module only when the registry exists and the module is enabled, otherwise null.
     */
    private static EatSounds active() {
        if (Wifi.modules() == null) return null;
        EatSounds module = Wifi.modules().get(EatSounds.class);
        return module != null && module.isEnabled() ? module : null;
    }

    public static void playBite(class_1309 eater, class_1799 stack, class_3414 vanilla,
                                float volume, float pitch, boolean finishing) {
        // Only the client's own player is affected; every other eater gets a null module and the
        // vanilla path.
        EatSounds module = eater == mc.field_1724 ? active() : null;
        class_3414 sound = module == null ? vanilla : switch (module.packFor(stack)) {
            case WIFICRAFT -> Sounds.own("eat.wificraft");
            case CRUNCH -> Sounds.own("eat.crunch");
            case MAGIC -> Sounds.own("eat.magic");
            case CARROT -> Sounds.own("eat.carrot");
            case COOKIE -> Sounds.own("eat.cookie");
            case CRISPS -> Sounds.own("eat.crisps");
            default -> vanilla;
        };
        if (module == null) {
            eater.method_5783(sound, volume, pitch);
            return;
        }

        float selectedGain = module.volume.f() / 100f;
        float delivered = volume * selectedGain;
        float base = module.pitch.f();
        class_5819 random = eater.method_59922();
        // The random factor is 2 raised to (r − 0.5)/2; for r between 0 and 1 that spans about
        // 0.84× to 1.19×.
        if (module.randomizePitch.on()) base *= (float) Math.pow(2.0, (random.method_43057() - 0.5f) / 2f);

        if (finishing) {
            float vanillaGain = sound == vanilla ? selectedGain : 0f;
            // No cue is stored when gain and pitch are both 1, since the server's sound would be
            // unchanged. A pack sound sets vanilla gain to 0 so the server's vanilla finish sound
            // is muted.
            module.finishCue = vanillaGain == 1f && base == 1f ? null : new FinishCue(eater.method_5667(), vanilla,
                    new class_243(eater.method_23317(), eater.method_23318(), eater.method_23321()), System.nanoTime(), vanillaGain, base);
        }
        // The combined pitch is clamped to 0.5–2; for example 1.3 vanilla × 1.8 base = 2.34, which
        // becomes 2.
        float played = class_3532.method_15363(pitch * base, 0.5f, 2f);
        // Zero volume plays nothing. Above 1, the boosted path is tried first, and the normal call
        // runs only if it declines.
        if (delivered <= 0f || playBoosted(sound, eater.method_5634(), delivered, played, random)) return;
        eater.method_5783(sound, delivered, played);
    }

    /**
     * Returns true when it has taken over the packet, and false to leave the packet untouched. A
     * match needs the same player and vanilla event, and must arrive within 0.5 s of the cue.
     */
    public static boolean handleFinishPacket(class_2767 packet) {
        EatSounds module = active();
        FinishCue cue = module == null ? null : module.finishCue;
        class_3414 old = packet.method_11894().comp_349();
        if (cue == null || mc.field_1724 == null || !cue.player().equals(mc.field_1724.method_5667()) || !cue.vanilla().equals(old)
                || System.nanoTime() - cue.time() > 500_000_000L) return false;

        double x = packet.method_11890(), y = packet.method_11889(), z = packet.method_11893();
        // The packet is rejected only when its position exceeds 0.56 in both distance checks,
        // against the recorded eat spot and against the player's current position.
        if (cue.position().method_1028(x, y, z) > .56 && mc.field_1724.method_5649(x, y, z) > .56) return false;
        // The cue is cleared so that it applies to one packet only.
        module.finishCue = null;
        float volume = packet.method_11891() * cue.gain();
        float pitch = class_3532.method_15363(packet.method_11892() * cue.pitch(), .5f, 2f);
        // When the scaled volume is 0 nothing is played, yet true is still returned, which is how
        // a replaced vanilla sound gets muted. Replay reuses the packet's seed.
        if (volume > 0f && !playBoosted(old, packet.method_11888(), volume, pitch,
                class_5819.method_43049(packet.method_43236())))
            mc.field_1687.method_8465(mc.field_1724, x, y, z, packet.method_11894(), packet.method_11888(), volume, pitch, packet.method_43236());
        return true;
    }

    // Volumes above 100% are played directly through CustomSounds, using a clip resolved from the sound manager.
    private static boolean playBoosted(class_3414 event, class_3419 category, float volume, float pitch, class_5819 random) {
        // Volumes of 1 or less return false so that the caller uses the normal sound call.
        if (volume <= 1f) return false;
        var manager = mc.method_1483();
        class_1146 resolved = manager.method_4869(Mc.uiSound(event, pitch, volume).method_4775());
        // false is also returned when the event resolves to no sounds, and the caller then falls
        // back to normal playback.
        if (resolved == null || resolved.method_4894() == 0) return false;
        class_1111 sound = resolved.method_4887(random);
        if (sound == null || sound.method_4769()) return false;

        // The final gain combines the requested volume, the clip's own randomized volume and the
        // player's volume option for the sound's category; the pitch also picks up the clip's
        // randomized pitch.
        float baseGain = mc.field_1690.method_71978(category);
        return CustomSounds.playResource(sound.method_4766(), pitch * sound.method_4772().method_33920(random),
                volume * sound.method_4771().method_33920(random) * baseGain);
    }
}
