/*
 * Registers every module once, indexes them by id and by class, and dispatches tick, render and
 * attack hooks to the enabled ones. The modules list keeps registration order, which sets the
 * order of all(), in(), every hook pass and key handling. Hook calls are wrapped so one failing
 * module is disabled quietly while the others still run. Key presses toggle every non-alwaysOn
 * module bound to that key.
 */
package com.lannevex.wifiVisuals.client.core.module;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.modules.ambience.Ambience;
import com.lannevex.wifiVisuals.client.modules.ambience.AmbientParticles;
import com.lannevex.wifiVisuals.client.modules.ambience.Atmosphere;
import com.lannevex.wifiVisuals.client.modules.ambience.Aurora;
import com.lannevex.wifiVisuals.client.modules.ambience.BetterRain;
import com.lannevex.wifiVisuals.client.modules.ambience.CustomSky;
import com.lannevex.wifiVisuals.client.modules.ambience.Fog;
import com.lannevex.wifiVisuals.client.modules.ambience.Fullbright;
import com.lannevex.wifiVisuals.client.modules.ambience.Lyrics3D;
import com.lannevex.wifiVisuals.client.modules.ambience.WetFloor;
import com.lannevex.wifiVisuals.client.modules.camera.AutoSprint;
import com.lannevex.wifiVisuals.client.modules.camera.CameraTweaks;
import com.lannevex.wifiVisuals.client.modules.camera.HandShader;
import com.lannevex.wifiVisuals.client.modules.camera.MotionBlur;
import com.lannevex.wifiVisuals.client.modules.camera.SwingAnimations;
import com.lannevex.wifiVisuals.client.modules.camera.ViewModel;
import com.lannevex.wifiVisuals.client.modules.camera.ViewRatio;
import com.lannevex.wifiVisuals.client.modules.camera.Zoom;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.client.MenuBackground;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.modules.entity.BigPearls;
import com.lannevex.wifiVisuals.client.modules.entity.Capes;
import com.lannevex.wifiVisuals.client.modules.entity.ChinaHat;
import com.lannevex.wifiVisuals.client.modules.entity.Companion;
import com.lannevex.wifiVisuals.client.modules.entity.DamageNumbers;
import com.lannevex.wifiVisuals.client.modules.entity.EatSounds;
import com.lannevex.wifiVisuals.client.modules.entity.EntityGlow;
import com.lannevex.wifiVisuals.client.modules.entity.GlassOutline;
import com.lannevex.wifiVisuals.client.modules.entity.Halo;
import com.lannevex.wifiVisuals.client.modules.entity.HitEffects;
import com.lannevex.wifiVisuals.client.modules.entity.HitParticles;
import com.lannevex.wifiVisuals.client.modules.entity.HitSounds;
import com.lannevex.wifiVisuals.client.modules.entity.HitWave;
import com.lannevex.wifiVisuals.client.modules.entity.Hitboxes;
import com.lannevex.wifiVisuals.client.modules.entity.JumpCircles;
import com.lannevex.wifiVisuals.client.modules.entity.KillEffects;
import com.lannevex.wifiVisuals.client.modules.entity.PlayerAnimations;
import com.lannevex.wifiVisuals.client.modules.entity.PlayerAura;
import com.lannevex.wifiVisuals.client.modules.entity.PlayerEsp;
import com.lannevex.wifiVisuals.client.modules.entity.SeeThrough;
import com.lannevex.wifiVisuals.client.modules.entity.TargetEsp;
import com.lannevex.wifiVisuals.client.modules.entity.Trails;
import com.lannevex.wifiVisuals.client.modules.entity.Wings;
import com.lannevex.wifiVisuals.client.modules.hud.ArmorHud;
import com.lannevex.wifiVisuals.client.modules.hud.ComboHud;
import com.lannevex.wifiVisuals.client.modules.hud.CompassHud;
import com.lannevex.wifiVisuals.client.modules.hud.CooldownsHud;
import com.lannevex.wifiVisuals.client.modules.hud.FloatingHud;
import com.lannevex.wifiVisuals.client.modules.hud.HealthHud;
import com.lannevex.wifiVisuals.client.modules.hud.HotbarCustomizer;
import com.lannevex.wifiVisuals.client.modules.hud.HudReadout;
import com.lannevex.wifiVisuals.client.modules.hud.InfoHud;
import com.lannevex.wifiVisuals.client.modules.hud.Keystrokes;
import com.lannevex.wifiVisuals.client.modules.hud.MediaCard;
import com.lannevex.wifiVisuals.client.modules.hud.ModuleListHud;
import com.lannevex.wifiVisuals.client.modules.hud.NotificationsModule;
import com.lannevex.wifiVisuals.client.modules.hud.PotionHud;
import com.lannevex.wifiVisuals.client.modules.hud.SmoothHotbar;
import com.lannevex.wifiVisuals.client.modules.hud.TargetHealthHud;
import com.lannevex.wifiVisuals.client.modules.hud.TargetHud;
import com.lannevex.wifiVisuals.client.modules.hud.Watermark;
import com.lannevex.wifiVisuals.client.modules.world.BlockOutline;
import com.lannevex.wifiVisuals.client.modules.world.BlockShockwave;
import com.lannevex.wifiVisuals.client.modules.world.CleanView;
import com.lannevex.wifiVisuals.client.modules.world.ColorGrading;
import com.lannevex.wifiVisuals.client.modules.world.Crosshair;
import com.lannevex.wifiVisuals.client.modules.world.EdgeGlow;
import com.lannevex.wifiVisuals.client.modules.world.HitColor;
import com.lannevex.wifiVisuals.client.modules.world.LowFire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;

@Environment(EnvType.CLIENT)
public final class ModuleManager {

    /**
     * Registration order is kept here and drives every iteration below.
     */
    private final List<Module> modules = new ArrayList<>();
    /**
     * Module id to module; ids must be unique, and register enforces this.
     */
    private final Map<String, Module> byId = new HashMap<>();
    /**
     * Runtime class to module, used by get; classes registered more than once keep only their last
     * instance.
     */
    private final Map<Class<?>, Module> byClass = new HashMap<>();

    /**
     * Must run before any lookup, count or hook pass, since all three collections start empty.
     * Registration stops at the first duplicate id, because the exception leaves this method with
     * later modules unregistered.
     */
    public void registerAll() {
        // Theme and ClickGuiModule come first, so they run first in each hook pass.
        register(new Theme());
        register(new ClickGuiModule());
        register(new MenuBackground());
        register(new CustomSky());
        register(new Fog());
        register(new Atmosphere());
        register(new AmbientParticles());
        register(new Lyrics3D());
        register(new WetFloor());
        register(new BetterRain());
        register(new Aurora());
        register(new Ambience());
        register(new Fullbright());
        register(new BlockShockwave());
        register(new EdgeGlow());
        register(new ColorGrading());
        register(new BlockOutline());
        register(new Crosshair());
        register(new LowFire());
        register(new CleanView());
        register(new HitColor());
        register(new TargetEsp());
        register(new PlayerEsp());
        register(new KillEffects());
        register(new Hitboxes());
        register(new HitEffects());
        register(new HitParticles());
        register(new HitSounds());
        register(new EatSounds());
        register(new BigPearls());
        register(new DamageNumbers());
        register(new JumpCircles());
        register(new Trails());
        register(new ChinaHat());
        register(new Halo());
        register(new Wings());
        register(new Capes());
        register(new PlayerAura());
        register(new EntityGlow());
        register(new GlassOutline());
        register(new HitWave());
        register(new Companion());
        register(new PlayerAnimations());
        register(new SeeThrough());
        register(new Zoom());
        register(new ViewRatio());
        register(new MotionBlur());
        register(new AutoSprint());
        register(new ViewModel());
        register(new HandShader());
        register(new SwingAnimations());
        register(new CameraTweaks());
        register(new Watermark());
        register(new ModuleListHud());
        register(new TargetHud());
        register(new ComboHud());
        register(new HealthHud());
        register(new TargetHealthHud());
        register(new NotificationsModule());
        register(new Keystrokes());
        register(new PotionHud());
        register(new CooldownsHud());
        register(new MediaCard());
        register(new FloatingHud());
        register(new ArmorHud());
        register(new InfoHud());
        // One HudReadout per Kind, each needing its own id. All share one class, so
        // get(HudReadout.class) returns the instance for the last Kind.
        for (HudReadout.Kind kind : HudReadout.Kind.values()) register(new HudReadout(kind));
        register(new CompassHud());
        register(new SmoothHotbar());
        register(new HotbarCustomizer());
    }

    private void register(Module module) {
        // put returns the earlier mapping, so a non-null result means the id was taken and the
        // module is not added to the list or class map.
        if (byId.put(module.id, module) != null) {
            throw new IllegalStateException("Duplicate module id " + module.id);
        }
        modules.add(module);
        byClass.put(module.getClass(), module);
    }

    /**
     * A read-only view of the live list, so later registrations show through.
     */
    public List<Module> all() {
        return Collections.unmodifiableList(modules);
    }

    /**
     * Builds a new list each call in registration order, empty when no module has the category.
     */
    public List<Module> in(Category category) {
        List<Module> out = new ArrayList<>();
        for (Module m : modules) if (m.category == category) out.add(m);
        return out;
    }

    /**
     * Returns null for an unknown id.
     */
    public Module byId(String id) {
        return byId.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Module> T get(Class<T> type) {
        return (T) byClass.get(type);
    }

    /**
     * alwaysOn modules are left out here and in toggleableCount, so both counts cover the same
     * modules. With 2 alwaysOn modules and 5 others enabled, this returns 5.
     */
    public int enabledCount() {
        int n = 0;
        for (Module m : modules) if (m.isEnabled() && !m.isAlwaysOn()) n++;
        return n;
    }

    public int toggleableCount() {
        int n = 0;
        for (Module m : modules) if (!m.isAlwaysOn()) n++;
        return n;
    }

    /**
     * Disables a failing module with notify off, so no notification is shown, and the loop moves
     * on to the rest. An alwaysOn module ignores setEnabled, so it stays enabled and is called
     * again on the next pass.
     */
    private void forEnabled(Consumer<Module> action) {
        for (Module m : modules) {
            // isEnabled is checked per pass, so a module disabled earlier in the same pass is
            // skipped.
            if (!m.isEnabled()) continue;
            try {
                action.accept(m);
            } catch (RuntimeException e) {
                WifiVisualsClient.LOGGER.error("Module {} crashed, disabling it", m.id, e);
                m.setEnabled(false, false);
            }
        }
    }

    public void tick() {
        // Runs onTick on enabled modules in registration order.
        forEnabled(Module::onTick);
    }

    public void renderBeforeTranslucent(float tickDelta) {
        forEnabled(m -> m.renderBeforeTranslucent(tickDelta));
    }

    public void renderWorld(float tickDelta) {
        forEnabled(m -> m.renderWorld(tickDelta));
    }

    public void renderAfterPost(float tickDelta) {
        forEnabled(m -> m.renderAfterPost(tickDelta));
    }

    /**
     * Passes the attacked target to each enabled module's onAttack under the same crash handling.
     */
    public void attack(class_1297 target) {
        forEnabled(m -> m.onAttack(target));
    }

    public void keyPressed(int key) {
        for (Module m : modules) {
            // key > 0 keeps unbound modules (-1) from matching. Every module bound to the same key
            // toggles, and alwaysOn modules are skipped.
            if (m.key() == key && key > 0 && !m.isAlwaysOn()) m.toggle();
        }
    }
}
