package com.lannevex.wifiVisuals.client.core.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Damped spring: gently approaches a target at a stiffness and damping you choose. */
@Environment(EnvType.CLIENT)
public final class Spring {

    private float value;
    private float velocity;
    private float target;

    private final float stiffness;
    private final float damping;

    public Spring(float initial, float stiffness, float damping) {
        this.value = initial;
        this.target = initial;
        this.stiffness = stiffness;
        this.damping = damping;
    }

    /** Integrates over dt in sub-steps so heavy frame-time spikes do not blow it up. */
    public float update(float dt) {
        // Sub-steps are at most 1/240 s: a 0.1 s frame runs 24 steps. A dt of 0 still runs one
        // step with h = 0, which changes nothing.
        int steps = Math.max(1, (int) Math.ceil(dt / 0.004166667f));
        float h = dt / steps;
        for (int i = 0; i < steps; i++) {
            float force = (target - value) * stiffness - velocity * damping;
            // Velocity is updated first and the new velocity moves the value. This semi-implicit
            // order is steadier than moving with the old velocity.
            velocity += force * h;
            value += velocity * h;
        }
        return value;
    }

    /** Updates using the shared frame clock so every spring follows real time. */
    public float update() {
        // Frame.delta() is zero in a paused preview, so springs hold still there.
        return update(Frame.delta());
    }

    /** Retarget and advance one frame. */
    public float to(float t) {
        this.target = t;
        return update();
    }

    public float get() {
        return value;
    }

    /** Jump instantly to v and stop all motion. */
    public void snap(float v) {
        value = v;
        target = v;
        velocity = 0f;
    }

    public float target() {
        return target;
    }

    /** Change the target without moving the current value. */
    public void target(float t) {
        // Velocity is kept, so a retarget continues the current motion smoothly.
        this.target = t;
    }
}
