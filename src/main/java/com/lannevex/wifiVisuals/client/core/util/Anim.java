/*
 * Eases a float exponentially toward a target at a rate that does not depend on frame time. Each
 * update closes a fraction of the remaining gap, and done() turns true once the value lands
 * exactly on the target.
 */
package com.lannevex.wifiVisuals.client.core.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class Anim {
    private float value;
    private float target;
    private float speed;

    public Anim(float initial, float speed) {
        this.value = initial;
        this.target = initial;
        this.speed = speed;
    }

    public Anim(float speed) {
        this(0F, speed);
    }

    public float update() {
        return update(Frame.delta());
    }

    public float update(float dt) {
        // k is the share of the gap closed in dt. For speed 10 and dt 0.05, k = 1 - e^-0.5 ≈
        // 0.393, so a value of 0 aiming at 1 moves to about 0.393.
        float k = 1.0F - (float) Math.exp(-speed * dt);
        value += (target - value) * k;
        // The exponential approach never reaches the target exactly, so the value snaps once it is
        // within 0.0001 and done()'s exact comparison can succeed.
        if (Math.abs(target - value) < 0.0001F) {
            value = target;
        }
        return value;
    }

    public float get() {
        return value;
    }

    public Anim target(float t) {
        this.target = t;
        return this;
    }

    public float target() {
        return target;
    }

    /**
     * Setting both fields jumps to v with no easing.
     */
    public void snap(float v) {
        this.value = v;
        this.target = v;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Sets the target and eases the value one frame toward it. */
    public float to(float t) {
        this.target = t;
        return update();
    }

    public boolean done() {
        return value == target;
    }
}
