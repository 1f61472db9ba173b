// Stand-in for Minecraft's flying item render state (class_10072): not served by any registry; members written from the mod's calls.
package net.minecraft;

// The mod's PearlRenderStateMixin adds the pearl flag; the stand-in carries it directly.
public class class_10072 extends class_10017 implements com.lannevex.wifiVisuals.client.modules.entity.BigPearls.RenderState {
    private boolean pearl;

    public boolean wifi$isPearl() {
        return pearl;
    }

    public void wifi$setPearl(boolean value) {
        pearl = value;
    }

}
