package com.lannevex.wifiVisuals.client.compat;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * A screen whose input event objects are unwrapped into plain values and passed to
 * simple overridable hooks, with a single blur entry point.
 */
@Environment(EnvType.CLIENT)
public abstract class CompatScreen extends class_437 {

    protected CompatScreen(class_2561 title) {
        super(title);
    }

    // -- input: plain values in, bool out (true = the event was consumed) --------------

    protected boolean onMouseDown(double mx, double my, int button) {
        // Every hook defaults to false, so input a subclass does not handle falls through to the
        // base screen.
        return false;
    }

    protected boolean onMouseDrag(double mx, double my, int button, double dx, double dy) {
        return false;
    }

    protected boolean onMouseUp(double mx, double my, int button) {
        return false;
    }

    protected boolean onKey(int key, int scancode, int mods) {
        return false;
    }

    protected boolean onChar(String text) {
        return false;
    }

    /** Files dropped onto the window while this screen is open. No-op by default. */
    protected void onDropFiles(List<Path> paths) {
    }

    @Override
    public void method_29638(List<Path> paths) {
        // Forwarded unchanged; subclasses override onDropFiles, not this method.
        onDropFiles(paths);
    }

    /** True when ctrl is held, from the modifier bitmask the key events carry. */
    protected static boolean ctrl(int mods) {
        return (mods & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    // -- rendering: a single blur entry point -----------------------------------------

    /** Blurs the world behind the GUI. */
    protected void blur(class_332 ctx, float delta) {
        method_57734(ctx);
    }

    /** Backdrop hook. No-op by default. */
    protected void backdrop(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    // -- Screen hooks, unwrapped and re-exposed ----------------------------------------

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The hook runs first. The base screen only sees the click when the hook returns false, so
        // returning true swallows it.
        return onMouseDown(click.comp_4798(), click.comp_4799(), click.method_74245())
                || super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        // The base screen's offsetX/offsetY become the hook's dx/dy.
        return onMouseDrag(click.comp_4798(), click.comp_4799(), click.method_74245(), offsetX, offsetY)
                || super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return onMouseUp(click.comp_4798(), click.comp_4799(), click.method_74245())
                || super.method_25406(click);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // The three values reach onKey positionally as key, scancode and mods; ctrl(mods) reads
        // the last one.
        return onKey(input.method_74228(), input.comp_4796(), input.comp_4797())
                || super.method_25404(input);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // The base handler only gets the text when onChar returns false.
        return onChar(input.method_74226()) || super.method_25400(input);
    }
}
