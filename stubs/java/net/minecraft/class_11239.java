// Stand-in for Minecraft's SpecialGuiElementRenderer (class_11239): not served by any registry; members written from the mod's calls.
package net.minecraft;

public abstract class class_11239<T extends class_11256> implements AutoCloseable {
    protected final class_4597.class_4598 field_59933;

    protected class_11239(class_4597.class_4598 vertexConsumers) {
        this.field_59933 = vertexConsumers;
    }

    // Draws the element (no off-screen picture is made here).
    public void method_70913(T state, class_11246 guiState, int guiScale) {
        method_70905(state, new class_4587());
    }

    public abstract Class<T> method_70903();

    protected abstract String method_70906();

    protected abstract void method_70905(T state, class_4587 matrices);

    @Override
    public void close() {
    }
}
