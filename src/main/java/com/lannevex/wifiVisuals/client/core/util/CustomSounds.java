package com.lannevex.wifiVisuals.client.core.util;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.mixin.SourceInvoker;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3419;
import net.minecraft.class_4224;
import net.minecraft.class_4228;
import net.minecraft.class_4231;

/**
 * Plays the player's own .ogg/.wav files from the config sound folder on a small
 * pool of the mod's own audio sources, with an optional volume boost.
 */
@Environment(EnvType.CLIENT)
public final class CustomSounds {
    /** Size of the mod's own source pool. */
    private static final int VOICES = 6;
    /** Largest sound file that will be loaded. */
    private static final long MAX_BUFFER_BYTES = 8L * 1024 * 1024;

    /** A decoded clip as raw PCM plus its format. */
    @Environment(EnvType.CLIENT)
    private record Pcm(ByteBuffer data, AudioFormat format) {}

    /** One file = one decoded clip, one cached result either way (a failure is cached too). */
    @Environment(EnvType.CLIENT)
    private static final class Loaded {
        final Pcm pcm;
        /** File mtime: a sound saved while the game runs gets picked up, not just at startup. */
        final long modified;
        /** One playable buffer per boost step, built on first use. */
        final Map<Integer, class_4231> byGain = new HashMap<>();

        Loaded(Pcm pcm, long modified) {
            this.pcm = pcm;
            this.modified = modified;
        }
    }

    /**
     * Failed loads are stored too (pcm null), so a bad file is not decoded again on every play.
     * Entries are only dropped by invalidate().
     */
    private static final Map<String, Loaded> CACHE = new HashMap<>();
    private static final Map<class_2960, Loaded> RESOURCES = new HashMap<>();

    /** The highest volume boost applied to a clip. */
    public static final float MAX_BOOST = 3.0F;

    /**
     * Slots are filled lazily; null means "create on next use". next is the round-robin cursor.
     */
    private static final class_4224[] SOURCES = new class_4224[VOICES];
    private static int next;

    /** The file list the menu dropdown shows - re-scanned at most once a second. */
    private static List<String> files = List.of();
    private static long lastScan;
    private static boolean readmeWritten;
    /** Set when the mod's own sources fail; only {@link #invalidate()} clears it. */
    private static boolean broken;

    private CustomSounds() {}

    /** The sound folder inside the config dir. */
    public static Path folder() {
        return FabricLoader.getInstance().getConfigDir().resolve("wifi-visuals").resolve("sounds");
    }

    /** Usable file names in the folder (.ogg/.wav), sorted, cached ~1s. */
    public static List<String> files() {
        long now = System.currentTimeMillis();
        // Calls within 1000 ms return the previous list. lastScan is set before scanning, so a
        // failing scan is throttled too.
        if (now - lastScan < 1000) {
            return files;
        }
        lastScan = now;

        Path dir = ensureFolder();
        List<String> found = new ArrayList<>();
        if (dir != null) {
            try (Stream<Path> stream = Files.list(dir)) {
                // The extension check ignores case; the name is kept as it appears on disk.
                stream.filter(Files::isRegularFile).forEach(entry -> {
                    String name = entry.getFileName().toString();
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (lower.endsWith(".ogg") || lower.endsWith(".wav")) {
                        found.add(name);
                    }
                });
            } catch (IOException | RuntimeException e) {
                WifiVisualsClient.LOGGER.warn("Could not list {}", dir, e);
            }
        }
        // A case-insensitive sort keeps the dropdown order stable whatever order the OS lists
        // entries in.
        found.sort(String.CASE_INSENSITIVE_ORDER);

        // List identity only changes when the folder content does.
        if (!found.equals(files)) {
            files = List.copyOf(found);
        }
        return files;
    }

    /** Creates the folder plus a README describing the feature (null on failure). */
    private static Path ensureFolder() {
        Path dir = folder();
        try {
            Files.createDirectories(dir);
            // The flag is set before writing, so a failed write is not retried on every scan. An
            // existing README is never overwritten.
            if (!readmeWritten) {
                readmeWritten = true;
                Path readme = dir.resolve("README.txt");
                if (!Files.exists(readme)) {
                    Files.writeString(
                        readme,
                        "wifi Visuals - your own sounds\n\n"
                            + "Put .ogg (Vorbis) or .wav (PCM) files into this folder.\n"
                            + "In the menu open Hit Sounds, set \"Sound\" (or \"Crit sound\") to \"Custom\" and pick the file.\n"
                            + "New files show up within a second, no restart needed. Short sounds work best.\n\n"
                            + "wifi Visuals - wlasne dzwieki\n\n"
                            + "Wrzuc tutaj pliki .ogg (Vorbis) albo .wav (PCM).\n"
                            + "W menu otworz Hit Sounds, ustaw \"Dzwiek\" (albo \"Dzwiek crita\") na \"Wlasny\" i wybierz plik.\n"
                            + "Nowe pliki pojawiaja sie po sekundzie, bez restartu. Najlepiej dzialaja krotkie dzwieki.\n",
                        StandardCharsets.UTF_8
                    );
                }
            }
            return dir;
        } catch (IOException | RuntimeException e) {
            WifiVisualsClient.LOGGER.warn("Could not create {}", dir, e);
            // null makes files() return an empty list and openFolder() do nothing.
            return null;
        }
    }

    /** Opens the folder in the system file manager. */
    public static void openFolder() {
        Path dir = ensureFolder();
        if (dir == null) {
            return;
        }
        try {
            class_156.method_668().method_60932(dir);
        } catch (RuntimeException e) {
            WifiVisualsClient.LOGGER.warn("Could not open {}", dir, e);
        }
    }

    /** Forgets all decoded sounds so changed files get reloaded, and un-sticks a failed one. */
    public static void invalidate() {
        CACHE.clear();
        RESOURCES.clear();
        // Sources belong to the engine that created them and are rebuilt on demand.
        Arrays.fill(SOURCES, null);
        broken = false;
    }

    /** A bundled sound resource, loaded and played the same way as a user file. */
    public static boolean playResource(class_2960 file, float pitch, float volume) {
        if (broken) {
            return false;
        }
        try {
            Loaded l = RESOURCES.get(file);
            if (l == null) {
                // Modification time 0: resources are never re-checked, so a failed read stays
                // cached until invalidate().
                l = new Loaded(readResource(file), 0);
                RESOURCES.put(file, l);
            }
            if (l.pcm == null) {
                return false;
            }
            return start(l, pitch, volume);
        } catch (Throwable t) {
            // Any throwable here turns off all custom sounds, not just this resource.
            return disable(t);
        }
    }

    /** Plays a file from the sound folder. Returns false when it could not be played. */
    public static boolean play(String fileName, float pitch, float volume) {
        if (fileName == null || fileName.isEmpty() || broken) {
            return false;
        }
        try {
            Loaded l = load(fileName);
            if (l == null) {
                return false;
            }
            return start(l, pitch, volume);
        } catch (Throwable t) {
            // Any failure turns custom sounds off with a warning instead of propagating.
            return disable(t);
        }
    }

    /**
     * Claims a source and plays the clip on it. Also returns true when nothing has to
     * be played (muted preview, zero volume).
     */
    private static boolean start(Loaded l, float pitch, float volume) {
        class_310 mc = class_310.method_1551();

        // In the preview, sounds are muted or played quieter.
        if (Scene.preview()) {
            if (Stage.muted()) {
                return true;
            }
            // The 0.6 preview factor is applied before the zero-volume check below.
            volume *= 0.6F;
        }

        float master = mc.field_1690.method_71978(class_3419.field_15250);
        // Zero volume returns success without claiming a source.
        if (volume <= 0F || master <= 0F) {
            return true;   // nothing to play, but not a failure
        }

        // Above 1, at() picks a boosted buffer: volume 2.5 uses the 25-tenths buffer, while the
        // source gain is capped at 1.
        class_4231 sound = at(l, volume);
        if (sound == null) {
            return false;
        }

        // Boost above 100% lives in the buffer itself; the source gain stays at most 1.
        float gain = Math.min(1F, volume) * Math.min(1F, Mc.masterForOwnSources(mc));

        // Two attempts: a source that does not start is dropped and the clip's buffers rebuilt.
        for (int attempt = 0; attempt < 2; attempt++) {
            // -1 only when a source cannot be created at all.
            int k = voice();
            if (k < 0) {
                return false;
            }
            class_4224 source = SOURCES[k];
            // When every slot is busy, voice() hands back one in turn anyway, so this slot may
            // still hold another clip.
            source.method_19655();
            source.method_19642(sound);
            source.method_19645(false);
            source.method_19649(true);
            source.method_19657();
            source.method_19641(class_243.field_1353);
            // Pitch is clamped to 0.25-4.
            source.method_19639(Math.max(0.25F, Math.min(4F, pitch)));
            source.method_19647(gain);
            source.method_19650();
            if (source.method_35598()) {
                return true;
            }

            // The source did not start: drop it and rebuild this clip's buffers.
            forget(k);
            // Every cached boost buffer of the clip is released, not just the one in use; errors
            // from each one are ignored.
            for (class_4231 old : l.byGain.values()) {
                try { old.method_19687(); } catch (Throwable ignored) { }
            }
            l.byGain.clear();
            sound = at(l, volume);
            if (sound == null) {
                return false;
            }
        }

        // Still silent with a fresh source: stop using the mod's own sources.
        broken = true;
        // Unlike disable(), no exception is logged; the flag sticks until invalidate().
        WifiVisualsClient.LOGGER.warn("The mod's own audio sources stay silent here; its sounds are played through the game until the sound engine restarts");
        return false;
    }

    /** Turns custom sounds off until the next {@link #invalidate()}. */
    private static boolean disable(Throwable t) {
        broken = true;
        WifiVisualsClient.LOGGER.warn("Custom sounds disabled until the sound engine restarts", t);
        return false;
    }

    /**
     * The clip as a playable buffer for this volume, built and cached per boost step
     * of 0.1. Unity gain reuses the clip's own data.
     */
    private static class_4231 at(Loaded l, float volume) {
        if (l.pcm == null) {
            return null;
        }
        // Volumes up to 1 share the unboosted buffer.
        int tenths = volume <= 1F ? 10 : Math.round(Math.min(MAX_BOOST, volume) * 10F);
        // volume 1.75 gives round(17.5) = 18, a 1.8x boost; volume 5 is capped at 30, a 3.0x
        // boost.
        class_4231 s = l.byGain.get(tenths);
        if (s == null) {
            // duplicate() shares the samples but gives each buffer its own position, so playing
            // never moves the cached clip's position.
            ByteBuffer data = tenths == 10 ? l.pcm.data().duplicate() : louder(l.pcm, tenths / 10F);
            s = new class_4231(data, l.pcm.format());
            l.byGain.put(tenths, s);
        }
        return s;
    }

    /**
     * A boosted copy of 16-bit PCM with a soft knee: above {@link #KNEE} the signal
     * bends over with tanh instead of clipping hard.
     */
    private static final float KNEE = 0.6F;
    /** Headroom above the knee. */
    private static final float SHOULDER = 1.0F - KNEE;

    private static ByteBuffer louder(Pcm pcm, float gain) {
        // The data is treated as 16-bit samples in the format's byte order.
        ByteOrder order = pcm.format().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        ByteBuffer in = pcm.data().duplicate().order(order);
        in.rewind();
        // Absolute indexing over the whole buffer; an odd trailing byte is dropped.
        int n = in.remaining() / 2;
        ByteBuffer out = ByteBuffer.allocateDirect(n * 2).order(order);
        for (int i = 0; i < n; i++) {
            // With gain 3, a sample at 0.5 becomes x = 1.5. Then tanh((1.5 - 0.6) / 0.4) ≈ 0.978,
            // so amp = 0.6 + 0.4 × 0.978 ≈ 0.991, still below full scale.
            float x = in.getShort(i * 2) / 32768F * gain;
            float amp = Math.abs(x);
            if (amp > KNEE) {
                amp = KNEE + SHOULDER * (float) Math.tanh((amp - KNEE) / SHOULDER);
                x = Math.copySign(amp, x);
            }
            // Scaled by 32767, so -1 maps to -32767, not -32768.
            out.putShort((short) Math.round(Math.max(-1F, Math.min(1F, x)) * 32767F));
        }
        // Sets the limit to the written length and the position to 0 for playback.
        out.flip();
        return out;
    }

    /**
     * A free source slot, creating sources as needed; when none is free, the next one
     * in turn. -1 when no source can be created.
     */
    private static int voice() {
        // The scan starts at the cursor, so claims rotate across slots. One failed creation
        // returns -1 even if other slots already hold sources.
        for (int i = 0; i < VOICES; i++) {
            int k = (next + i) % VOICES;
            if (SOURCES[k] == null) {
                SOURCES[k] = SourceInvoker.wifi$create();
            }
            if (SOURCES[k] == null) {
                return -1;
            }
            if (SOURCES[k].method_19656()) {
                next = (k + 1) % VOICES;
                return k;
            }
        }
        // When no slot passes the check, the next slot in turn is reused.
        int k = next;
        next = (next + 1) % VOICES;
        return k;
    }

    /** Empties a slot and closes its source. */
    private static void forget(int k) {
        class_4224 s = SOURCES[k];
        // The slot is cleared before closing, so a throwing close still leaves it empty for
        // voice() to recreate.
        SOURCES[k] = null;
        if (s == null) {
            return;
        }
        try {
            s.method_19646();
        } catch (Throwable ignored) {
            // Already closed; nothing left to do.
        }
    }

    /** Decoded clip for a file, re-read when its modification time changed - or null. */
    private static Loaded load(String fileName) {
        // Normalizing before startsWith keeps "../" names from reaching outside the folder.
        Path path = folder().resolve(fileName).normalize();
        if (!path.startsWith(folder()) || !Files.isRegularFile(path)) {
            return null;
        }
        try {
            long modified = Files.getLastModifiedTime(path).toMillis();
            Loaded cached = CACHE.get(fileName);
            // A cached failure also returns null here until the file's modification time changes.
            if (cached != null && cached.modified == modified) {
                return cached.pcm == null ? null : cached;
            }
            // Checked before decoding. The failure is cached with the real modification time, so
            // the file is retried only after it changes.
            if (Files.size(path) > MAX_BUFFER_BYTES) {
                WifiVisualsClient.LOGGER.warn("Sound {} is too large (max 8 MB)", fileName);
                CACHE.put(fileName, new Loaded(null, modified));
                return null;
            }
            // Anything not ending in .wav is decoded as OGG; this method does not check the
            // extension itself.
            boolean wav = fileName.toLowerCase(Locale.ROOT).endsWith(".wav");
            Pcm pcm = wav ? readWav(path) : readOgg(path);
            Loaded l = new Loaded(pcm, modified);
            CACHE.put(fileName, l);
            return l;
        } catch (IOException | RuntimeException e) {
            WifiVisualsClient.LOGGER.warn("Could not read sound {}", fileName, e);
            // Modification time -1 normally never matches a real one, so the next play reads the
            // file again.
            CACHE.put(fileName, new Loaded(null, -1));
            return null;
        }
    }

    private static Pcm readResource(class_2960 file) {
        Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(file);
        if (res.isEmpty()) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(res.get().method_14482());
             class_4228 stream = new class_4228(in)) {
            return new Pcm(stream.method_59757(), stream.method_19719());
        } catch (IOException | RuntimeException e) {
            WifiVisualsClient.LOGGER.warn("Could not read sound {}", file, e);
            return null;
        }
    }

    /** Decodes OGG/Vorbis through the engine's own reader - the output is raw PCM. */
    private static Pcm readOgg(Path path) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(path));
             class_4228 stream = new class_4228(in)) {
            return new Pcm(stream.method_59757(), stream.method_19719());
        }
    }

    /** Minimal RIFF/WAVE reader: 8-32 bit integer PCM or 32-bit float, mono or stereo, converted to 16-bit. */
    private static Pcm readWav(Path path) throws IOException {
        // The whole file is held in memory; load() has already capped its size at 8 MB.
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(path)).order(ByteOrder.LITTLE_ENDIAN);
        if (in.remaining() < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {   // "RIFF" ... "WAVE"
            throw new IOException("not a WAV file");
        }
        int format = 0;
        int channels = 0;
        int rate = 0;
        int bits = 0;
        // pos + 8 <= limit ensures the chunk id and size can be read.
        for (int pos = 12; pos + 8 <= in.limit(); ) {
            int id = in.getInt(pos);
            int size = in.getInt(pos + 4);
            int body = pos + 8;
            // A negative or overlong size is clamped to the bytes present, so a truncated data
            // chunk still plays what exists.
            if (size < 0 || body + size > in.limit()) {
                size = in.limit() - body;
            }
            // At least 16 bytes are needed for the fields up to the bit depth at offset 14.
            if (id == 0x20746d66 && size >= 16) {   // "fmt "
                format = in.getShort(body) & 0xFFFF;
                channels = in.getShort(body + 2) & 0xFFFF;
                rate = in.getInt(body + 4);
                bits = in.getShort(body + 14) & 0xFFFF;
                if (format == 0xFFFE && size >= 26) {   // extensible: real format code sits deeper in
                    format = in.getShort(body + 24) & 0xFFFF;
                }
            } else if (id == 0x61746164) {   // "data"
                // "fmt " must come before "data"; otherwise channels is still 0 and the file is
                // rejected. Format 1 is integer PCM and 3 is float.
                if (channels < 1 || channels > 2 || rate < 4000 || (format != 1 && format != 3)) {
                    throw new IOException("unsupported WAV format (use PCM, mono or stereo)");
                }
                int bytes = bits / 8;
                if (bytes < 1 || bytes > 4 || (format == 3 && bytes != 4)) {
                    throw new IOException("unsupported WAV bit depth " + bits);
                }
                // Stereo frames stay interleaved sample by sample; a trailing partial sample is
                // dropped.
                int samples = size / bytes;
                ByteBuffer out = ByteBuffer.allocateDirect(samples * 2).order(ByteOrder.nativeOrder());
                for (int i = 0; i < samples; i++) {
                    int offset = body + i * bytes;
                    int value;
                    if (format == 3) {
                        value = Math.round(Math.max(-1F, Math.min(1F, in.getFloat(offset))) * 32767F);
                    } else if (bytes == 1) {
                        // 8-bit data is unsigned, centred on 128: 0xFF becomes 32512 and 0x00
                        // becomes -32768.
                        value = ((in.get(offset) & 0xFF) - 128) << 8;
                    } else if (bytes == 2) {
                        value = in.getShort(offset);
                    } else if (bytes == 3) {
                        // 24-bit keeps the top two bytes; the sign comes from get() sign-extending
                        // the high byte, so bytes 00 00 80 give -32768.
                        value = (in.get(offset + 2) << 8) | (in.get(offset + 1) & 0xFF);
                    } else {
                        // The arithmetic shift keeps the top 16 bits with their sign.
                        value = in.getInt(offset) >> 16;
                    }
                    out.putShort((short) value);
                }
                out.flip();
                // The output is written in native order, and the format's big-endian flag is set
                // to match.
                return new Pcm(out, new AudioFormat(rate, 16, channels, true,
                    ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
            }
            // An odd size is followed by a pad byte, which is skipped. After clamping, pos reaches
            // the limit and the loop ends.
            pos = body + size + (size & 1);   // chunks are word-aligned
        }
        throw new IOException("WAV file without audio data");
    }
}
