// Stand-in for Minecraft's StaticSound (class_4231): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** A PCM clip kept in memory; its length follows from the byte count and format. */
public class class_4231 {
    public final ByteBuffer data;
    public final AudioFormat format;
    public boolean released;

    public class_4231(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    public double seconds() {
        return data.remaining() / (double) (format.getFrameSize() * format.getFrameRate());
    }

    /**
     * Closing only sets the flag here, while Minecraft's clip frees its OpenAL buffer.
     */
    public void method_19687() {
        released = true;
    }
}
