// Stand-in for Minecraft's ServerInfo (class_642): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** A server entry: name, address and the status a ping fills in. */
public class class_642 {
    public String field_3761;
    public String field_3752;
    public class_2561 field_3757;
    public class_2561 field_3753;
    public int field_3756 = 773;
    public class_2561 field_3760 = class_2561.method_43470("1.21.9");
    public long field_3758;
    byte[] favicon;

    public class_642(String name, String address, class_8678 type) {
        this.field_3761 = name;
        this.field_3752 = address;
    }

    public byte[] method_49306() {
        return favicon;
    }

    public class_643 method_2990() {
        return class_643.field_3769;
    }

    /** The bytes when they start with the PNG signature, else null. */
    public static byte[] method_53885(byte[] bytes) {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (bytes.length < png.length) return null;
        for (int i = 0; i < png.length; i++) if (bytes[i] != png[i]) return null;
        return bytes;
    }

    public enum class_643 {
        field_3768, field_3769
    }

    public enum class_8678 {
        field_45611
    }
}
