package AlbeRix;

/**
 * XXTEA over a whole buffer (little-endian words, at least two) with a 128-bit key.
 */
final class BlockCipher {
    private static final int DELTA = 0x9E3779B9;

    private BlockCipher() {
    }

    /** Packs a 16-byte key into four little-endian words. */
    static void expandKey(byte[] key, int[] out) {
        if (key == null || key.length != 16)
            throw new CryptoRuntimeException(new java.security.InvalidKeyException("XXTEA needs a 16-byte key."));
        for (int i = 0; i < 4; i++)
            out[i] = readInt(key, i * 4);
    }

    /** Deciphers the buffer in place; bytes after the last whole word are left as they are. */
    static void cryptBlock(byte[] block, int[] key) {
        int n = block.length / 4;
        // Buffers shorter than 8 bytes are returned unchanged.
        if (n < 2)
            return;
        int[] v = new int[n];
        for (int i = 0; i < n; i++)
            v[i] = readInt(block, i * 4);
        // Fewer words get more rounds: 2 words give 6 + 26 = 32 rounds, and 4 words give 19.
        int rounds = 6 + 52 / n;
        // Deciphering runs the rounds backwards, so sum starts at its final value; int arithmetic
        // wraps modulo 2^32.
        int sum = rounds * DELTA;
        int y = v[0];
        int z;
        while (rounds-- > 0) {
            int e = (sum >>> 2) & 3;
            for (int p = n - 1; p >= 0; p--) {
                // For p = 0 the previous word wraps around to the last one.
                z = v[p > 0 ? p - 1 : n - 1];
                v[p] -= (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (key[(p & 3) ^ e] ^ z));
                y = v[p];
            }
            sum -= DELTA;
        }
        for (int i = 0; i < n; i++)
            writeInt(block, i * 4, v[i]);
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }
}
