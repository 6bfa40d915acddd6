package AlbeRix;

/**
 * Encoder over 8-byte blocks that uses a 128-bit key and a configurable
 * number of rounds.
 */
class CipherBlockChain extends BaseEncoder {

    /** the number of rounds used to encode */
    private int rounds = 32;

    /** the expanded key */
    private int[] key = new int[4];

    /**
     * Sets up the encoder with the given key, data and round count.
     */
    CipherBlockChain(byte[] keyArg, byte[] src, int srcOff, int byteLenArg,
                     int roundsArg, int wordsize) {
        super(src, 8, 8, srcOff, byteLenArg, wordsize);

        // The key is expanded into the four-word array before any transform runs.
        WordCipher.expandKey(keyArg, key);
        rounds = roundsArg;
        keyInitialized = true;
        cipherInitialized = true;
    }

    /**
     * Encrypts or decrypts the current block depending on the mode.
     */
    @Override
    protected void transform() throws Exception {
        // Modes 4 and 3 encrypt; any other mode value decrypts.
        if (this.mode == 4 || this.mode == 3)
            WordCipher.encrypt(this.block, key, rounds);
        else
            WordCipher.decrypt(this.block, key, rounds);
    }
}
