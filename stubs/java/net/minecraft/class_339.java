// Stand-in for Minecraft's ClickableWidget (class_339): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** A positioned widget with a message; render fills its box. */
public abstract class class_339 implements class_364 {
    public boolean field_22763 = true;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46427() {
        return y;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_55443() {
        return y + height;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    protected boolean inside(double mouseX, double mouseY) {
        // Only the active flag gates hits; the real widget also requires it to be visible.
        return field_22763 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // A flat grey box stands in for the real textured button and its message.
        context.method_25294(x, y, x + width, y + height, field_22763 ? 0xFF404040 : 0xFF202020);
    }
}
