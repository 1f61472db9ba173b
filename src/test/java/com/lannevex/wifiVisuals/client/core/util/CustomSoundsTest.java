/*
 * Drives CustomSounds end to end. Files written into its folder must appear as setting modes and
 * play on confirmed hits and kills. Every supported WAV sample format must decode to 16-bit
 * samples. Broken files and names outside the folder must be refused, and a rewritten file must be
 * read again. The @BeforeAll step patches the invoker bytecode and starts the test game before any
 * sound is made. Both tests share one folder, so the file names keep their sort order apart. Each
 * played sound is read back as the last entry of class_4224.PLAYED.
 */
package com.lannevex.wifiVisuals.client.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.mixin.LivingEntityMixin;
import com.lannevex.wifiVisuals.client.modules.entity.HitSounds;
import com.lannevex.wifiVisuals.client.modules.entity.KillEffects;
import host.ExampleHost;
import java.lang.invoke.MethodHandles;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1132;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_156;
import net.minecraft.class_3222;
import net.minecraft.class_4224;
import net.minecraft.class_4231;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class CustomSoundsTest {
    private static ExampleHost host;

    /**
     * CustomSounds makes its sources through SourceInvoker, a static @Invoker whose body the mixin
     * weaver replaces with a call to class_4224.method_19638. Nothing weaves here, so the test
     * does that one replacement itself before the interface loads.
     */
    @BeforeAll
    static void weaveSourceInvokerAndStart() throws Exception {
        ClassReader reader = new ClassReader(CustomSoundsTest.class.getResourceAsStream("/com/lannevex/wifiVisuals/client/mixin/SourceInvoker.class"));
        // Flags 0 means the writer recomputes nothing, which is why the new body states its own
        // stack and locals through visitMaxs.
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (!name.equals("wifi$create")) return mv;
                mv.visitCode();
                // The invoker's own descriptor is reused, so the static call takes the same
                // arguments and returns the same type as the stub it replaces.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "net/minecraft/class_4224", "method_19638", desc, false);
                mv.visitInsn(Opcodes.ARETURN);
                mv.visitMaxs(1, 0);
                mv.visitEnd();
                // Returning null tells the reader to skip the stub's original instructions,
                // leaving only the body written above into the writer's method.
                return null;
            }
        }, 0);
        // Defining through a private lookup in LivingEntityMixin places the rewritten class in
        // that class's package and class loader, so later references to SourceInvoker resolve to
        // it.
        MethodHandles.privateLookupIn(LivingEntityMixin.class, MethodHandles.lookup()).defineClass(writer.toByteArray());
        host = TestGame.start();
    }

    /** A RIFF/WAVE file: format 1 (PCM) or 3 (float), one channel at 8000 Hz, the given sample bytes. */
    static byte[] wav(int format, int bits, byte... data) {
        // Uses the 44-byte canonical header. The RIFF size counts everything after its first 8
        // bytes. The byte rate is 8000 times bytes per sample, and block align is one sample
        // because there is one channel; for example, 16 bits gives 16000 bytes per second.
        return ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x46464952).putInt(36 + data.length).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) format).putShort((short) 1).putInt(8000)
                .putInt(8000 * bits / 8).putShort((short) (bits / 8)).putShort((short) bits)
                .putInt(0x61746164).putInt(data.length).put(data).array();
    }

    /** One Ogg page holding one packet. */
    static ByteBuffer page(ByteBuffer out, int type, long granule, byte[] packet) {
        // Writes the Ogg page header: version, header type, granule position, serial 1, sequence 0
        // for the first page and 1 otherwise, the checksum field, and a one-entry segment table. A
        // packet must therefore stay under 256 bytes.
        return out.putInt(0x5367674F).put((byte) 0).put((byte) type).putLong(granule).putInt(1).putInt(type == 2 ? 0 : 1)
                .putInt(0).put((byte) 1).put((byte) packet.length).put(packet);
    }

    /** An Ogg/Vorbis stream: the identification header, then a last page ending at the given frame. */
    static byte[] ogg(int channels, int rate, long frames) {
        // The 30 bytes are packet type 1, the codec name, version 0, the channel count, the sample
        // rate, the three bitrate fields, a blocksize byte and the framing flag.
        byte[] id = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put("vorbis".getBytes())
                .putInt(0).put((byte) channels).putInt(rate).putInt(0).putInt(128000).putInt(0).put((byte) 0xB8).put((byte) 1).array();
        ByteBuffer out = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        // Header type 2 marks the first page and 4 the last. The last page's granule is the total
        // frame count, and 11025 frames at 22050 Hz is the half second asserted later.
        page(page(out, 2, 0, id), 4, frames, new byte[]{0});
        return java.util.Arrays.copyOf(out.array(), out.position());
    }

    private static class_4231 lastPlayed() {
        return class_4224.PLAYED.get(class_4224.PLAYED.size() - 1);
    }

    @Test
    void droppedFilesAreListedAndPlayedForHitsAndKills() throws Exception {
        Path dir = CustomSounds.folder();
        Files.createDirectories(dir);
        // 16000 zero bytes of 16-bit mono at 8000 Hz are 8000 frames, which is one second.
        Files.write(dir.resolve("hit.wav"), wav(1, 16, new byte[16000]));      // one second
        Files.write(dir.resolve("Kill.ogg"), ogg(2, 22050, 11025));            // half a second, stereo
        Files.writeString(dir.resolve("notes.mp3"), "not a sound");
        HitSounds hits = Wifi.modules().get(HitSounds.class);
        hits.setEnabled(true);
        hits.sound.set("custom");
        host.tick();
        // the other test's files start with z
        assertEquals(List.of("hit.wav", "Kill.ogg"), hits.file.modes.subList(0, 2), "the folder's .ogg and .wav files, sorted");
        assertFalse(hits.file.modes.contains("notes.mp3"));
        assertEquals("hit.wav", hits.file.get());
        assertTrue(Files.isRegularFile(dir.resolve("README.txt")));

        // a hit the server confirms (the rival takes damage) plays the file on the next frame
        AttackEntityCallback.EVENT.invoker().interact(host.player, host.world, class_1268.field_5808, host.rival, null);
        host.rival.method_48922(new class_1282(host.player));
        host.tick();
        host.frame(0.5f);
        assertEquals(8000, lastPlayed().format.getSampleRate());
        assertEquals(1.0, lastPlayed().seconds(), 1e-9);

        KillEffects kills = Wifi.modules().get(KillEffects.class);
        kills.setEnabled(true);
        kills.sound.set("file:Kill.ogg");
        host.client.server = new class_1132();
        host.rival.method_6033(0);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(host.rival, new class_1282(new class_3222(host.world, host.player.method_7334())));
        // Folder files also appear among the kill sound modes under a "file:" prefix.
        assertTrue(kills.sound.modes.contains("file:Kill.ogg"));
        assertEquals(2, lastPlayed().format.getChannels(), "the kill plays the .ogg");
        assertEquals(0.5, lastPlayed().seconds(), 1e-9);

        hits.openFolder.set(true);
        host.tick();
        assertEquals(dir, class_156.class_158.OPENED.get(class_156.class_158.OPENED.size() - 1));
        assertFalse(hits.openFolder.on(), "the switch springs back");
    }

    @Test
    void wavDepthsBoostBrokenAndChangedFiles() throws Exception {
        Path dir = CustomSounds.folder();
        Files.createDirectories(dir);
        // Each case gives the format, the bit depth, one sample's bytes and the expected first
        // 16-bit sample. Unsigned 8-bit 0xFF sits 127 above the midpoint 128, and 127 times 256 is
        // 32512. 24-bit 0x800000 keeps its top 16 bits, -32768. Float 2.0 is past full scale and
        // clamps to 32767.
        Object[][] cases = {{1, 8, new byte[]{(byte) 0xFF}, 32512}, {1, 16, new byte[]{0, (byte) 0xC0}, -16384},
                {1, 24, new byte[]{0, 0, (byte) 0x80}, -32768}, {1, 32, new byte[]{0, 0, 0, 0x40}, 16384},
                {3, 32, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(2f).array(), 32767}};
        for (Object[] c : cases) {
            String name = "z" + c[1] + "f" + c[0] + ".wav";
            Files.write(dir.resolve(name), wav((int) c[0], (int) c[1], (byte[]) c[2]));
            assertTrue(CustomSounds.play(name, 1f, 1f), name);
            // The decoded buffer is read in native byte order, not in the file's little-endian
            // order.
            ByteBuffer pcm = lastPlayed().data.duplicate().order(ByteOrder.nativeOrder());
            assertEquals((int) c[3], pcm.getShort(0), name);
        }
        // above full volume the samples are boosted and bend over instead of clipping
        Files.write(dir.resolve("zloud.wav"), wav(1, 16, new byte[]{0, 0x20, 0, 0x40}));
        assertTrue(CustomSounds.play("zloud.wav", 1f, 2f));
        ByteBuffer loud = lastPlayed().data.duplicate().order(ByteOrder.nativeOrder());
        // At gain 2 the quiet sample 8192 doubles exactly to 16384. The sample 16384 would double
        // to 32768, but the test wants it above 26214 (1.6 times 16384) and below the 32767
        // ceiling.
        assertEquals(16384, loud.getShort(0));
        assertTrue(loud.getShort(2) > 16384 * 1.6 && loud.getShort(2) < 32767, "soft knee: " + loud.getShort(2));

        Path broken = dir.resolve("zbroken.wav");
        Files.writeString(broken, "RIFF....WAVEjunk");
        int before = class_4224.PLAYED.size();
        assertFalse(CustomSounds.play("zbroken.wav", 1f, 1f));
        assertFalse(CustomSounds.play("../config.json", 1f, 1f), "names outside the folder");
        // Neither refused call may add an entry to PLAYED.
        assertEquals(before, class_4224.PLAYED.size());
        Files.write(broken, wav(1, 16, new byte[800]));
        // Setting the modification time 5 s ahead makes it differ from the time seen on the failed
        // read, whatever the file system's timestamp resolution.
        Files.setLastModifiedTime(broken, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        assertTrue(CustomSounds.play("zbroken.wav", 1f, 1f), "a file saved again is read again");
        assertTrue(CustomSounds.play("zloud.wav", 1f, 1f), "others still play");
    }
}
