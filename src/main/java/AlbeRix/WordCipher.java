/*
 * Encrypts and decrypts single 8-byte blocks in place with XTEA. expandKey turns the 16-byte key
 * into the four-word schedule that encrypt and decrypt take. Both of those read the block as two
 * big-endian words, run the given number of rounds and write the words back into the same array.
 * Decryption only inverts encryption when it gets the same key words and the same round count.
 */
package AlbeRix;

/**
 * XTEA over an 8-byte block (two big-endian words) with a 128-bit key and a chosen number of rounds.
 */
final class WordCipher {
    /**
     * Added to the running sum once per round of encrypt and subtracted once per round of decrypt.
     */
    private static final int DELTA = 0x9E3779B9;

    private WordCipher() {
    }

    /** Packs a 16-byte key into four big-endian words. */
    static void expandKey(byte[] key, int[] out) {
        if (key == null || key.length != 16)
            throw new CryptoRuntimeException(new java.security.InvalidKeyException("XTEA needs a 16-byte key."));
        for (int i = 0; i < 4; i++)
            out[i] = readInt(key, i * 4);
    }

    /**
     * block needs at least 8 bytes; only the first 8 are read and overwritten.
     */
    static void encrypt(byte[] block, int[] key, int rounds) {
        int v0 = readInt(block, 0);
        int v1 = readInt(block, 4);
        int sum = 0;
        for (int i = 0; i < rounds; i++) {
            // The first half-round picks its key word with the sum before the DELTA step, and the
            // second uses bits 11 and 12 of the sum after it; decrypt mirrors this order.
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
        }
        writeInt(block, 0, v0);
        writeInt(block, 4, v1);
    }

    static void decrypt(byte[] block, int[] key, int rounds) {
        int v0 = readInt(block, 0);
        int v1 = readInt(block, 4);
        // The int product wraps the same way as rounds repeated additions, so decryption starts
        // from the last sum that encrypt used and walks it back.
        int sum = DELTA * rounds;
        for (int i = 0; i < rounds; i++) {
            // The halves are undone in reverse order: v1 first with the later sum, then v0 after
            // stepping back.
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
        }
        writeInt(block, 0, v0);
        writeInt(block, 4, v1);
    }

    private static int readInt(byte[] b, int off) {
        // Masking with 0xff keeps negative bytes from sign-extending over the higher bits.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
