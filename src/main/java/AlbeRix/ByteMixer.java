package AlbeRix;

/**
 * One step of the reflected CRC-32 (polynomial 0xEDB88320), as used by the ZipCrypto keys.
 */
final class ByteMixer {
    private static final int[] TABLE = new int[256];

    static {
        // Each entry holds the 8 shift-and-XOR steps for one byte value.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            TABLE[n] = c;
        }
    }

    private ByteMixer() {
    }

    static int crc32(int crc, byte b) {
        // b is sign-extended, but & 0xff keeps only the low byte, so the table index stays in 0 to
        // 255.
        return TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
    }
}
