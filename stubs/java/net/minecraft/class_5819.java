// Stand-in for Minecraft's Random (class_5819): not served by any registry; members written from the mod's calls.
package net.minecraft;

public interface class_5819 {
    static class_5819 method_43049(long seed) { return new Seeded(seed); }

    void method_43052(long seed);
    boolean method_43056();
    float method_43057();
    double method_43058();

    /** Backed by java.util.Random. */
    final class Seeded extends java.util.Random implements class_5819 {
        Seeded(long seed) { super(seed); }

        @Override public void method_43052(long seed) { setSeed(seed); }
        @Override public boolean method_43056() { return nextBoolean(); }
        @Override public float method_43057() { return nextFloat(); }
        @Override public double method_43058() { return nextDouble(); }
    }
}
