/*
 * Compares byte arrays by content through Arrays.equals.
 */
package AlbeRix;

import java.util.Arrays;

final class ByteArrays {
    private ByteArrays() {
    }

    static boolean areEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
