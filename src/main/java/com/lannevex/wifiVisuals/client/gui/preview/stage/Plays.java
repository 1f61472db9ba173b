package com.lannevex.wifiVisuals.client.gui.preview.stage;

import com.lannevex.wifiVisuals.client.core.module.Module;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_332;

/**
 * The stage {@link Play}s that show a module: striking the foe, killing it, walking, jumping,
 * looking at the sky, holding a pose.
 */
@Environment(EnvType.CLIENT)
public final class Plays {

    private Plays() {}

    /** Hero strikes the foe on a slow beat. */
    public static Play hits(Module m) {
        // Arguments are module, kill effect, ticking, killing.
        return new Duel(m, null, false, false);
    }

    /** {@link #hits} plus the module's {@code onTick}. */
    public static Play hitsTicking(Module m) {
        return new Duel(m, null, true, false);
    }

    /** The foe is killed with the module, then the take restarts. */
    public static Play death(Module m) {
        return new Duel(m, null, true, true);
    }

    /** A module-less {@link #death}: the given effect runs on the kill. */
    public static Play kill(Consumer<class_1309> effect) {
        // No module here, so after() and draw() do nothing and only the effect runs at the kill.
        return new Duel(null, effect, false, true);
    }

    /** Hero paces left–right, hopping periodically, continuously redrawn by the module. */
    public static Play walk(Module m) {
        return new Walk(m, true);
    }

    /** Hero jumps in place every 20 ticks while slowly turning. */
    public static Play jumps(Module m) {
        return new Play() {
            // -1 means no hop in progress. It is reset in start because the same instance serves
            // every take.
            int jumpAt = -1;

            @Override
            public void start(Stage s) {
                s.foe().visible = false;
                s.foe().at(0, -40, 0);
                s.hero().at(0, 0, 0.3).face(-60);
                s.focus(0, 0.80, 0.3, 5.2f);
                jumpAt = -1;
            }

            @Override
            public void tick(Stage s, int t) {
                Stage.Actor hero = s.hero();
                // A hop starts only when idle, at t = 6, 26, 46 and so on. The 11-tick arc ends
                // before the next slot.
                if (jumpAt < 0 && t % 20 == 6)
                    jumpAt = t;
                if (jumpAt >= 0) {
                    // k runs 0→1 over 11 ticks. Height 4.6·k·(1−k) peaks at k = 0.5 with 1.15
                    // blocks.
                    float k = (t - jumpAt) / 11f;
                    if (k >= 1f) {
                        hero.y = 0;
                        jumpAt = -1;
                    } else
                        hero.y = 4.6 * k * (1f - k); // parabolic arc
                }
                // Yaw swings between -90 and -30 degrees.
                hero.yaw = -60 + 30 * (float) Math.sin(t * 0.05);
            }

            @Override
            public void after(Stage s, int t) {
                if (m != null) m.onTick();
            }

            @Override
            public void frame(Stage s, float p) {
                Plays.draw(m, p);
            }
        };
    }

    /** Hero looks up and slowly turns around; the module draws the sky. */
    public static Play sky(Module m) {
        return new Play() {
            @Override
            public void start(Stage s) {
                s.skyOnly(true);
                s.eyes(true);
                s.foe().visible = false;
                s.foe().at(0, -40, 0);
                s.hero().at(0, 0, 0).face(0).pitch = -38;
            }

            @Override
            public void tick(Stage s, int t) {
                // At 0.35° per tick a full turn takes about 1029 ticks. Pitch wobbles between -46
                // and -30.
                s.hero().yaw = t * 0.35f;
                s.hero().pitch = -38 + 8 * (float) Math.sin(t * 0.02);
            }

            @Override
            public void frame(Stage s, float p) {
                Plays.draw(m, p);
            }
        };
    }

    /** Hero stands in place, turning back and forth. */
    public static Play pose(Module m) {
        return new Walk(m, false);
    }

    /**
     * Decorator base: wraps another {@link Play} so a module can refine one beat of the routine
     * without re-declaring the rest. Override the single hook whose motion differs, delegate to
     * {@code base} for the shared choreography — e.g. {@code new Plays.Over(Plays.walk(m)) { … }}.
     */
    @Environment(EnvType.CLIENT)
    public static class Over implements Play {

        /**
         * Every hook forwards here unless a subclass overrides it.
         */
        protected final Play base;

        public Over(Play base) {
            this.base = base;
        }

        @Override
        public void start(Stage s) {
            base.start(s);
        }

        @Override
        public boolean targetsOpponent() {
            return base.targetsOpponent();
        }

        @Override
        public void tick(Stage s, int tick) {
            base.tick(s, tick);
        }

        @Override
        public void after(Stage s, int tick) {
            base.after(s, tick);
        }

        @Override
        public void update(Stage s, float p) {
            base.update(s, p);
        }

        @Override
        public void frame(Stage s, float p) {
            base.frame(s, p);
        }

        @Override
        public void sky(Stage s) {
            base.sky(s);
        }

        @Override
        public void aroundActors(Stage s, boolean before) {
            base.aroundActors(s, before);
        }

        @Override
        public void overlay(Stage s, class_332 ctx, float x, float y, float w, float h) {
            base.overlay(s, ctx, x, y, w, h);
        }

        @Override
        public boolean restartOnChange() {
            return base.restartOnChange();
        }
    }

    // ── implementations ───────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    static class Duel implements Play {
        final Module m;
        final Consumer<class_1309> killEffect;
        final boolean ticking, killing;
        /**
         * -1 until the kill lands. It is reset in start so each take kills again.
         */
        int killedAt = -1;

        Duel(Module m, Consumer<class_1309> killEffect, boolean ticking, boolean killing) {
            this.m = m;
            this.killEffect = killEffect;
            this.ticking = ticking;
            this.killing = killing;
        }

        boolean killing() {
            return killing;
        }

        @Override
        public boolean targetsOpponent() {
            return true;
        }

        @Override
        public void start(Stage s) {
            killedAt = -1;
            // hero on the left facing the foe on the right
            s.hero().at(-1.3, 0, 0).face(-90).pitch = 12;
            s.foe().at(1.0, 0, 0).face(90);
            s.focus(-0.15, 1.00, 0, 3.9f);
        }

        @Override
        public void tick(Stage s, int t) {
            s.hero();
            if (killing()) {
                if (killedAt < 0) {
                    // kill once, ten ticks into the take
                    if (t == 10) {
                        s.kill(m, killEffect);
                        killedAt = t;
                        // shift the camera toward the foe
                        s.focus(0.7, 1.05, 0, 4.7f);
                    }
                } else {
                    // restart once the stage is quiet, or after a hard limit
                    int since = t - killedAt;
                    // Reads as (since > 50 && quiet) || since > 170. The take restarts 51 ticks
                    // after the kill if the stage is quiet, and after 171 at the latest.
                    if (since > 50 && s.quiet() || since > 170)
                        s.restart();
                }
            } else if (t >= 8 && (t - 8) % 17 == 0) {
                // strike every 17 ticks
                s.hit(m);
            }
        }

        @Override
        public void after(Stage s, int t) {
            if (ticking && m != null) m.onTick();
        }

        @Override
        public void frame(Stage s, float p) {
            Plays.draw(m, p);
        }

        @Override
        public boolean restartOnChange() {
            // Only killing duels restart on a module change, since a kill take ends differently
            // from the live module.
            return killing();
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Walk implements Play {
        final Module m;
        final boolean walking;
        /**
         * 0.2 per tick across the 4.4-wide span gives a leg of about 22 ticks.
         */
        double vx = 0.2;
        int jumpAt = -1;

        Walk(Module m, boolean walking) {
            this.m = m;
            this.walking = walking;
        }

        @Override
        public void start(Stage s) {
            s.foe().visible = false;
            s.foe().at(0, -40, 0);
            jumpAt = -1;
            vx = 0.2;
            if (walking) {
                s.hero().at(-2.2, 0, 0.3).face(-90);
                s.focus(0, 1.00, 0.3, 4.3f);
            } else {
                s.hero().at(0, 0, 0.4).face(20);
                s.focus(0, 1.30, 0.4, 2.9f); // close-up
            }
        }

        @Override
        public void tick(Stage s, int t) {
            Stage.Actor hero = s.hero();
            if (walking) {
                // pace back and forth between -2.2 and 2.2, facing the walking direction
                hero.x += vx;
                // Turning only while still moving outward stops an overshoot past ±2.2 from
                // flipping back every tick.
                if (hero.x > 2.2 && vx > 0) vx = -0.2;
                if (hero.x < -2.2 && vx < 0) vx = 0.2;
                hero.yaw = vx > 0 ? -90 : 90;

                // hop every 38 ticks
                if (t % 38 == 12) jumpAt = t;
                if (jumpAt >= 0) {
                    float k = (t - jumpAt) / 11f;
                    if (k >= 1f) {
                        hero.y = 0;
                        jumpAt = -1;
                    } else hero.y = 4.6 * k * (1f - k);
                }
                // The camera follows at 35%, so the hero at x 2.2 puts focus at 0.77.
                s.focus(hero.x * 0.35, 1.0, 0.3, 4.3f); // camera follows the walk
            } else {
                // sway the yaw around 20 degrees
                hero.yaw = 20 + 50 * (float) Math.sin(t * 0.045);
            }
        }

        @Override
        public void after(Stage s, int t) {
            if (m != null) m.onTick();
        }

        @Override
        public void frame(Stage s, float p) {
            Plays.draw(m, p);
        }
    }

    /** Renders the module's world and after-post passes. No-op without a module. */
    private static void draw(Module m, float partial) {
        if (m == null) return;
        m.renderWorld(partial);
        m.renderAfterPost(partial);
    }

    private static float smooth(float k) {
        k = Math.max(0, Math.min(1, k));
        return k * k * (3 - 2 * k);
    }
}
