/*
 * Wraps System.arraycopy for byte arrays, keeping its argument order and bounds rules.
 */
package AlbeRix;

/** Array helpers. */
final class ArrayUtil {

    private ArrayUtil() {
    }

    static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int n) {
        System.arraycopy(src, srcPos, dst, dstPos, n);
    }
}
