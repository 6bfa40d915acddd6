/*
 * Static helpers that accept null input: toBytes turns null into an empty array, fromBytes turns
 * it into an empty string, and copy returns null.
 */
package AlbeRix;

import java.nio.charset.StandardCharsets;

/**
 * Byte and string helpers; strings are UTF-8, ranges are given as offset and length.
 */
public class ByteUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static byte[] toBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromBytes(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    public static byte[] copy(byte[] b) {
        return b == null ? null : b.clone();
    }

    /**
     * System.arraycopy throws IndexOutOfBoundsException when the range runs past the array; offset
     * 2 with length 3 copies b[2] to b[4].
     */
    public static byte[] copyOfRange(byte[] b, int offset, int length) {
        byte[] r = new byte[length];
        System.arraycopy(b, offset, r, 0, length);
        return r;
    }

    public static byte[] copyRange(byte[] b, int offset, int length) {
        return copyOfRange(b, offset, length);
    }
}
