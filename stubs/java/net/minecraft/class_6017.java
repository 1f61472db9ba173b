// Stand-in for Minecraft's FloatSupplier (class_6017): not served by any registry; members written from the mod's calls.
package net.minecraft;

public interface class_6017 {
    float method_33920(class_5819 random);
}
