package AlbeRix;

/*
 * A block whose data is ciphered with a 128-bit key.
 */
class CompressedBlockDecoder extends BlockDecoder {

    private int[] key = new int[4];
    
    /*
     * Expands the key and passes the data to the base block decoder.
     */
    CompressedBlockDecoder(byte[] keyBytes, byte[] data, int offset, int length, int wordSize) {
        super(data, 
                data.length, 
                data.length, 
                offset, 
                length,
                wordSize);
        
        // The key is expanded once here; every block then goes through the same expanded key.
        BlockCipher.expandKey(keyBytes, this.key);
        
        encrypted = true;
        keyInitialized = true;
    }
    
    @Override
    protected void processBlock() throws Exception {
        // Transforms the current block in place with the expanded key.
        BlockCipher.cryptBlock(block, key);
    }
}
