package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/** [ENTITY] Pet follower that floats beside the player: either a pulsing jellyfish or a glowing wisp
 *  with a trailing ribbon and orbiting motes. */
@Environment(EnvType.CLIENT)
public class Companion extends com.lannevex.wifiVisuals.client.core.module.Module {
    public final ModeSetting pet = add(new ModeSetting("pet", "jellyfish", "jellyfish", "wisp"));
    public final ColorSetting color = add(new ColorSetting("color", 0xFFB58CFF));
    public final ColorSetting color2 = add(new ColorSetting("color2", 0xFFFFFFFF));
    public final NumberSetting size = add(new NumberSetting("size", 1.0, 0.5, 2.5, 0.05));
    public final NumberSetting distance = add(new NumberSetting("distance", 1.0, 0.5, 2.5, 0.05));
    public final BoolSetting sparkles = add(new BoolSetting("sparkles", true));

    private static final int TAIL = 28;
    private double x, y, z, vx, vy, vz;       // follow position and smoothed velocity
    private boolean placed;
    private float sparkleTimer;
    private final double[] tx = new double[TAIL], ty = new double[TAIL], tz = new double[TAIL];
    private float tailTimer;                  // paces the recorded path used by the wisp's trailing ribbon

    public Companion() { super("companion", Category.ENTITY, "sparkle"); }

    @Override public String suffix() { return pet.modeName(pet.get()); }
    @Override public void onEnable() { placed = false; }

    @Environment(EnvType.CLIENT)
    private static final class Saved {
        double x, y, z, vx, vy, vz; boolean placed; float sparkleTimer, tailTimer;
        final double[] tx = new double[TAIL], ty = new double[TAIL], tz = new double[TAIL];
    }
    private final com.lannevex.wifiVisuals.client.render.world.fx.Scene.Local<Saved> saved =
            com.lannevex.wifiVisuals.client.render.world.fx.Scene.local(Saved::new);
    private Saved loaded;
    /**
     * Each scene keeps its own follow state, and the fields hold only one scene's copy at a time.
     * `loaded` records which one, compared by identity. The outgoing state must be stashed before
     * the incoming one is copied in, or the old scene's trail and position are lost.
     */
    private void useScene() {
        Saved s = saved.get();
        if (s == loaded) return;
        if (loaded != null) {                       // stash the current state into the scene it belonged to
            loaded.x=x; loaded.y=y; loaded.z=z; loaded.vx=vx; loaded.vy=vy; loaded.vz=vz; loaded.placed=placed;
            loaded.sparkleTimer=sparkleTimer; loaded.tailTimer=tailTimer;
            System.arraycopy(tx,0,loaded.tx,0,TAIL); System.arraycopy(ty,0,loaded.ty,0,TAIL); System.arraycopy(tz,0,loaded.tz,0,TAIL);
        }
        x=s.x; y=s.y; z=s.z; vx=s.vx; vy=s.vy; vz=s.vz; placed=s.placed;
        sparkleTimer=s.sparkleTimer; tailTimer=s.tailTimer;
        System.arraycopy(s.tx,0,tx,0,TAIL); System.arraycopy(s.ty,0,ty,0,TAIL); System.arraycopy(s.tz,0,tz,0,TAIL);
        loaded = s;
    }

    @Override public Play preview() { return Plays.walk(this); }

    @Override
    public void renderWorld(float tickDelta) {
        net.minecraft.class_1657 me = Stage.self();
        if (me == null) return;
        useScene();
        // A paused scene gives dt 0, which freezes following, trail recording and sparkles. The
        // 0.1 s cap stops one long frame from leaping the pet or flooding the smoothing. The snap
        // below still runs while paused.
        float dt = Scene.paused() ? 0f : Math.min(Frame.delta(), 0.1f);
        float time = Frame.timeF();

        class_243 pos = me.method_30950(tickDelta);
        double yaw = Math.toRadians(me.method_5705(tickDelta));
        double fx = -Math.sin(yaw), fz = Math.cos(yaw), rx = -fz, rz = fx;
        double dScale = distance.d();
        // Target beside and slightly ahead of the player, drifting slowly on all three axes.
        double gx = pos.field_1352 + rx*0.95*dScale + fx*0.9*dScale + Math.sin(time*0.6) * 0.3;
        double gy = pos.field_1351 + me.method_17682()*0.92 + 0.25 + Math.sin(time*0.9) * 0.14;
        double gz = pos.field_1350 + rz*0.95*dScale + fz*0.9*dScale + Math.cos(time*0.47) * 0.3;

        // Exponential follow toward the target; snaps there when not yet placed or more than 24 blocks away.
        double far = (gx-x)*(gx-x) + (gy-y)*(gy-y) + (gz-z)*(gz-z);
        // Snapping also fills the whole trail with the new point, so the ribbon never stretches
        // back to a stale position. Velocity is zeroed so the bell does not lean from the jump.
        if (!placed || far > 24*24) { x=gx; y=gy; z=gz; vx=vy=vz=0; for (int si=0; si<TAIL; si++) { tx[si]=x; ty[si]=y; tz[si]=z; } placed = true; }
        else if (dt > 0f) {
            // This is frame-rate independent smoothing. At dt 0.05, k is about 0.122, so the pet
            // closes roughly 12% of the gap that frame.
            double k = 1.0 - Math.exp(-2.6 * dt);
            double nx = x + (gx-x)*k, ny = y + (gy-y)*k, nz = z + (gz-z)*k;
            double s = 1.0 - Math.exp(-8.0 * dt); // velocity eases toward the actual movement
            // Dividing by dt is only valid because this branch requires dt > 0.
            vx += ((nx-x)/dt - vx) * s; vy += ((ny-y)/dt - vy) * s; vz += ((nz-z)/dt - vz) * s;
            x = nx; y = ny; z = nz;

            // Record the path for the trailing ribbon.
            tailTimer -= dt; if (tailTimer <= 0f) { tailTimer = 0.02f; System.arraycopy(tx,0,tx,1,TAIL-1); System.arraycopy(ty,0,ty,1,TAIL-1); System.arraycopy(tz,0,tz,1,TAIL-1); }
            // The head slot is overwritten every frame, so the ribbon stays attached to the
            // current position between shifts.
            tx[0] = x; ty[0] = y; tz[0] = z;
        }

        float sz = size.f();
        if (sparkles.on() && dt > 0f) {
            sparkleTimer -= dt;
            if (sparkleTimer <= 0f) {
                // The next sparkle comes after a random 0.09 to 0.21 s.
                sparkleTimer = 0.09f + Fx.random().nextFloat() * 0.12f;
                Fx.spawn().at(x + (Fx.random().nextDouble()-0.5)*0.3*sz, y - 0.1*sz, z + (Fx.random().nextDouble()-0.5)*0.3*sz)
                        .vel(0, -0.25, 0).drag(0.97f)
                        .sprite(Fx.random().nextBoolean() ? Sprite.STAR : Sprite.GLOW).size(0.035f*sz, 0f).life(0.8f + Fx.random().nextFloat()*0.6f)
                        .color(Colors.fade(Fx.random().nextBoolean() ? color.color() : color2.color(), 0.8f))
                        .fade(0.1f, 0.7f).flicker(0.5f);
            }
        }

        final boolean jelly = pet.is("jellyfish");
        Shapes.frame((c, age, k, dd) -> {
            if (jelly) jellyfish(c, time, sz);
            else wisp(c, time, sz);
        });
    }

    /** Jellyfish: a dome bell whose axis leans with the horizontal velocity and pulses on a contraction
     *  cycle, a rim ring, an inner glow, tentacles hanging from the rim and four oral arms under the bell. */
    private void jellyfish(Shapes.Ctx c, float time, float sz) {
        int c1 = color.color(), c2 = color2.color();
        double ux = vx * 0.22, uy = 1.0, uz = vz * 0.22;                            // bell axis (up + horizontal lean)
        // uy is 1 before normalising, so ul is at least 1 and never zero.
        double ul = Math.sqrt(ux*ux + uy*uy + uz*uz); ux/=ul; uy/=ul; uz/=ul;
        // sideways basis A, B around that axis
        double ax = uy, ay = -ux, az = 0, al = Math.sqrt(ax*ax+ay*ay) + 1e-9; ax/=al; ay/=al;
        // B is the cross product of the axis and A. Both are unit length and perpendicular, so B
        // is already unit length.
        double bx = uy*az - uz*ay, by = uz*ax - ux*az, bz = ux*ay - uy*ax;

        // Pulse cycle: quick contraction over the first 30%, slow relaxation over the rest.
        double phase = (double)time * 0.9 % 1.0;
        // Stroke rises from 0 to 1 and falls back. It is continuous at 0.30, where both branches
        // give 1, and at the wrap, where both give 0. With the factor 0.9, one cycle takes about
        // 1.11 s.
        double stroke = phase < 0.30 ? Math.sin((phase / 0.30) * Math.PI * 0.5)
                : Math.cos(((phase - 0.30) / 0.70) * Math.PI * 0.5);
        // At full stroke, R is 0.16*sz and H is about 0.197*sz.
        double R = 0.20 * sz * (1.0 - 0.20 * stroke);                   // radius: narrower while contracting
        double H = 0.17 * sz * (1.0 + 0.16 * stroke);                   // height opposite

        // Bell meridians from crown to rim; the last point of each is kept as the rim.
        int M = 12, BR = 7;
        double[][] top = new double[M][3];
        for (int j = 0; j < M; j++) {
            double phi = j * Math.PI * 2 / M;
            double cx = ax*Math.cos(phi) + bx*Math.sin(phi), cy = ay*Math.cos(phi) + by*Math.sin(phi), cz = az*Math.cos(phi) + bz*Math.sin(phi);
            double px=0, py=0, pz=0;
            for (int i = 0; i <= BR; i++) {
                // th runs to 0.56π, past the equator. cos(th) then goes negative, so the rim curls
                // slightly below the centre. The min() holds the radius at full width beyond π/2.
                double f = (double)i / BR, th = f * Math.PI * 0.56;
                // The last 10% tapers inward. At f = 1 the radius is 0.88 R.
                double r = R * Math.pow(Math.sin(Math.min(th, Math.PI*0.5)), 0.80) * (f > 0.90 ? 1.0 - (f - 0.90) * 1.2 : 1.0);
                r *= 1.0 + 0.04 * Math.sin(phi*3.0 + time*3.0) * f;
                double hgt = H * Math.cos(th);
                double qx = x + ux*hgt + cx*r, qy = y + uy*hgt + cy*r, qz = z + uz*hgt + cz*r;
                if (i > 0) {
                    float t0 = (float)((i-1) / (double)BR), t1 = (float)f;
                    c.ribbon(px,py,pz, qx,qy,qz, 0.012f*sz,0.012f*sz,
                            Colors.fade(Colors.lerp(c2,c1,t0), 0.75f), Colors.fade(Colors.lerp(c2,c1,t1), 0.75f));
                }
                px=qx; py=qy; pz=qz;
            }
            // The point kept here is i = BR, the rim. The tentacles depend on it.
            top[j][0]=px; top[j][1]=py; top[j][2]=pz;
        }
        for (int j = 0; j < M; j++) {
            double[] p0 = top[j], p1 = top[(j+1)%M];
            c.ribbon(p0[0],p0[1],p0[2], p1[0],p1[1],p1[2], 0.020f*sz,0.020f*sz, Colors.mixWhite(c1,0.35f), Colors.mixWhite(c1,0.35f));
        }

        // Inner glow: a wide halo, a smaller second-colour glow and a bright core.
        c.sprite(Sprite.GLOW, x+ux*H*0.35, y+uy*H*0.35, z+uz*H*0.35, (float)R*2.6f, 0f, Colors.fade(c1, 0.42f));
        c.sprite(Sprite.GLOW, x+ux*H*0.5,  y+uy*H*0.5,  z+uz*H*0.5,  (float)R*1.3f, 0f, Colors.fade(c2, 0.4f));
        c.sprite(Sprite.CORE, x+ux*H*0.45, y+uy*H*0.45, z+uz*H*0.45, (float)R*0.42f,0f, Colors.fade(Colors.mixWhite(c1, 0.7f), 0.75f));

        // Tentacles hang from the rim, swaying and trailing against the velocity.
        int SEGS = 14;
        for (int t = 0; t < M; t++) {
            // This leaves 8 tentacles out of the 12 meridians.
            if (t % 3 == 1) continue;               // skip every third meridian
            double phi = t * Math.PI*2/M;
            double cx = ax*Math.cos(phi) + bx*Math.sin(phi), cy = ay*Math.cos(phi) + by*Math.sin(phi), cz = az*Math.cos(phi) + bz*Math.sin(phi);
            // start at this meridian's rim point
            double tx0 = top[t][0], ty0 = top[t][1], tz0 = top[t][2];
            // per-tentacle segment length
            double tlen = (0.055 + 0.012 * (t * 7 % 5)) * sz;
            for (int i = 1; i <= SEGS; i++) {
                double f = (double)i/SEGS;
                double sway = Math.sin(time*2.6 - i*0.55 + t*1.3) * 0.016*sz * i * 0.5;
                double swirl = Math.cos(time*1.9 - i*0.40 + t*2.1) * 0.012*sz * i * 0.5;
                double pull = 1.0 - 0.35 * stroke * f;          // sway narrows during the contraction
                // lag grows quadratically toward the tip
                double lag = Math.min(0.50, i*i * 0.0022);
                double bx2 = top[t][0] + cx*sway*pull - cz*swirl
                             - ux*tlen*i*0.25 - vx*lag;
                double by2 = top[t][1] - tlen*i*0.9 - Math.abs(sway)*0.3 - vy*lag*0.6
                         + uy*0;
                double bz2 = top[t][2] + cz*sway*pull + cx*swirl
                             - uz*tlen*i*0.25 - vz*lag;
                float f0 = (float)((i-1)/(double)SEGS), f1 = (float)f;
                float w0 = (0.011f - 0.0080f*f0) * sz, w1 = (0.011f - 0.0080f*f1) * sz;
                c.ribbon(tx0,ty0,tz0, bx2,by2,bz2, w0,w1, Colors.fade(Colors.lerp(c1,c2,f0*0.6f), 0.7f * (1f-f0)),
                        Colors.fade(Colors.lerp(c1,c2,f1*0.6f), 0.7f * (1f-f1)));
                tx0=bx2; ty0=by2; tz0=bz2;
            }
        }

        // oral arms: four short ribbons under the bell, swaying and trailing down.
        for (int a = 0; a < 4; a++) {
            double ang = a * Math.PI/2 + 0.4;
            double cx = ax*Math.cos(ang) + bx*Math.sin(ang), cz = az*Math.cos(ang) + bz*Math.sin(ang);
            double rootX = x + cx*R*0.22, rootY = y - H*0.05, rootZ = z + cz*R*0.22;
            double px=rootX, py=rootY, pz=rootZ;
            for (int i = 1; i <= 9; i++) {
                double f = (double)i/9;
                double wob = Math.sin(time*3.4 - i*0.9 + a*1.7) * 0.022*sz * f*2;
                double lag = Math.min(0.35, i*i*0.003);
                double npx = rootX + cx*wob - vx*lag, npy = rootY - 0.036*sz*i - vy*lag*0.5, npz = rootZ + cz*wob - vz*lag;
                float f0 = (float)((i-1)/9.0), f1=(float)f;
                float w0=(0.030f-0.020f*f0)*sz, w1=(0.030f-0.020f*f1)*sz;
                c.ribbon(px,py,pz, npx,npy,npz, w0,w1, Colors.fade(c2, 0.55f*(1f-f0)), Colors.fade(Colors.lerp(c2,c1,f1), 0.55f*(1f-f1)));
                px=npx; py=npy; pz=npz;
            }
        }
    }

    /** Wisp: a pulsing glow orb with a swaying trail ribbon along the recorded path and three orbiting
     *  motes. */
    private void wisp(Shapes.Ctx c, float time, float sz) {
        int c1 = color.color(), c2 = color2.color();
        float pulse = 0.90f + 0.10f * (float)Math.sin(time*5f);
        // luminous trail ribbon behind (following recorded path with a travelling wave)
        for (int i = 1; i < TAIL; i++) {
            float f0 = (i-1)/(float)TAIL, f1 = i/(float)TAIL;
            // The wave amplitude scales with f0, which is 0 at the head. The ribbon therefore
            // stays attached to the orb and only the tail waves.
            double w0 = Math.sin(time*6f - i*0.5) * 0.030*sz * f0;
            double w1 = Math.sin(time*6f - (i+1)*0.5) * 0.030*sz * f1;
            // Width shrinks from 0.070*sz at the head to 0.070*sz/28 at the last segment.
            c.ribbon(tx[i-1], ty[i-1]+w0, tz[i-1], tx[i], ty[i]+w1, tz[i],
                    0.070f*sz*(1f-f0), 0.070f*sz*(1f-f1), Colors.fade(Colors.lerp(c2,c1,f0), 0.8f*(1f-f0)),
                    Colors.fade(Colors.lerp(c2,c1,f1), 0.8f*(1f-f1)));
        }
        c.sprite(Sprite.GLOW, x,y,z, 0.34f*sz*pulse, 0, Colors.fade(c1, 0.6f));
        c.sprite(Sprite.GLOW, x,y,z, 0.16f*sz*pulse, 0, Colors.fade(c2, 0.7f));
        c.sprite(Sprite.CORE, x,y,z, 0.07f*sz, 0, 0xFFFFFFFF);
        for (int i = 0; i < 3; i++) {
            // The three motes are spaced 120° apart around the orb.
            double a = time*3.2 + i*Math.PI*2/3;
            double r = 0.20*sz;
            double ox = x + Math.cos(a)*r, oy = y + Math.sin(a*1.3+i)*0.08*sz, oz = z + Math.sin(a)*r;
            c.sprite(Sprite.GLOW, ox,oy,oz, 0.060f*sz,0, Colors.fade(Colors.lerp(c1,c2,i/3f), 0.8f));
            c.sprite(Sprite.CORE, ox,oy,oz, 0.020f*sz,0, -1);
        }
    }
}
