/*
 * Holds the ChaCha20 input block and a buffer with the current keystream block. prepare must run
 * first to load the constants, key, counter and nonce. apply then uses the keystream bytes and
 * makes a new block each time the 64 buffered bytes run out. The counter word moves forward after
 * each block, so calls to apply one after another continue one stream.
 */
package AlbeRix;

/**
 * ChaCha20 keystream in 64-byte blocks. An 8-byte nonce gives the original layout with a 64-bit
 * block counter, a 12-byte nonce the RFC 7539 layout (32-bit counter). Keys of 16 or 32 bytes.
 * apply() XORs the keystream into the data, carrying on where the previous call stopped.
 */
class CodecState {
    private final int[] state = new int[16];
    private final int[] work = new int[16];
    private final byte[] keystream = new byte[64];
    /**
     * 64 marks the buffer as used up, so the next byte makes a new block.
     */
    private int used = 64;
    private boolean longCounter;

    void prepare(byte[] key, byte[] nonce, long counter) {
        if (key == null || (key.length != 16 && key.length != 32)) {
            throw new SshException("ChaCha key must have 16 or 32 bytes");
        }
        String sigma = key.length == 32 ? "expand 32-byte k" : "expand 16-byte k";
        for (int i = 0; i < 4; i++) {
            state[i] = word(sigma.getBytes(java.nio.charset.StandardCharsets.US_ASCII), i * 4);
        }
        for (int i = 0; i < 8; i++) {
            // A 16-byte key is read twice, because the index wraps at the key length, and so it
            // fills all eight key words.
            state[4 + i] = word(key, (i * 4) % key.length);
        }
        if (nonce != null && nonce.length == 12) {
            longCounter = false;
            state[12] = (int) counter;
            state[13] = word(nonce, 0);
            state[14] = word(nonce, 4);
            state[15] = word(nonce, 8);
        } else if (nonce != null && nonce.length == 8) {
            longCounter = true;
            state[12] = (int) counter;
            state[13] = (int) (counter >>> 32);
            state[14] = word(nonce, 0);
            state[15] = word(nonce, 4);
        } else {
            throw new SshException("ChaCha nonce must have 8 or 12 bytes");
        }
        // Throws away any keystream left over from an earlier key or nonce.
        used = 64;
    }

    void apply(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (used == 64) {
                nextBlock();
            }
            data[i] ^= keystream[used++];
        }
    }

    private void nextBlock() {
        System.arraycopy(state, 0, work, 0, 16);
        // Ten passes of column rounds followed by diagonal rounds give the 20 ChaCha rounds.
        for (int i = 0; i < 10; i++) {
            quarter(0, 4, 8, 12);
            quarter(1, 5, 9, 13);
            quarter(2, 6, 10, 14);
            quarter(3, 7, 11, 15);
            quarter(0, 5, 10, 15);
            quarter(1, 6, 11, 12);
            quarter(2, 7, 8, 13);
            quarter(3, 4, 9, 14);
        }
        for (int i = 0; i < 16; i++) {
            // Adding the input state back to the mixed words gives the output word, which is
            // stored little-endian.
            int v = work[i] + state[i];
            keystream[i * 4] = (byte) v;
            keystream[i * 4 + 1] = (byte) (v >>> 8);
            keystream[i * 4 + 2] = (byte) (v >>> 16);
            keystream[i * 4 + 3] = (byte) (v >>> 24);
        }
        // The low counter word wraps from 0xFFFFFFFF to 0. Only the 8-byte-nonce layout carries
        // into word 13, because in the 12-byte layout that word holds nonce bytes.
        if (++state[12] == 0 && longCounter) {
            state[13]++;
        }
        used = 0;
    }

    private void quarter(int a, int b, int c, int d) {
        work[a] += work[b];
        work[d] = Integer.rotateLeft(work[d] ^ work[a], 16);
        work[c] += work[d];
        work[b] = Integer.rotateLeft(work[b] ^ work[c], 12);
        work[a] += work[b];
        work[d] = Integer.rotateLeft(work[d] ^ work[a], 8);
        work[c] += work[d];
        work[b] = Integer.rotateLeft(work[b] ^ work[c], 7);
    }

    /**
     * Reads four bytes starting at off as a little-endian word.
     */
    private static int word(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}
