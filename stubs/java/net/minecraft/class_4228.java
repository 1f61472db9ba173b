// Stand-in for Minecraft's OggAudioStream (class_4228): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;

/**
 * Reads an Ogg/Vorbis file's format (channels, rate) and length (last granule position).
 * Nothing is ever heard here, so the PCM it hands back is silence of that length.
 */
public class class_4228 implements AutoCloseable {
    private final AudioFormat format;
    private final long frames;

    public class_4228(InputStream in) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        int rate = 0;
        long granule = 0;
        for (int p = 0; p + 27 <= b.limit(); ) {
            if (b.getInt(p) != 0x5367674F) throw new IOException("not an Ogg stream"); // "OggS"
            int segments = b.get(p + 26) & 0xFF, size = 0;
            for (int i = 0; i < segments; i++) size += b.get(p + 27 + i) & 0xFF;
            int body = p + 27 + segments;
            if (channels == 0) {
                if (body + 16 > b.limit() || b.get(body) != 1 || b.get(body + 1) != 'v') throw new IOException("not Vorbis");
                channels = b.get(body + 11) & 0xFF;
                rate = b.getInt(body + 12);
            }
            if (b.getLong(p + 6) > 0) granule = b.getLong(p + 6);
            p = body + size;
        }
        if (channels == 0 || rate <= 0) throw new IOException("no Vorbis header");
        this.format = new AudioFormat(rate, 16, channels, true, false);
        this.frames = granule;
    }

    public AudioFormat method_19719() {
        return format;
    }

    public ByteBuffer method_59757() {
        return ByteBuffer.allocate((int) (frames * format.getFrameSize()));
    }

    @Override
    public void close() {
    }
}
