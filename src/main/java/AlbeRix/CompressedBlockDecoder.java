package AlbeRix;

/*
 * A block whose data is ciphered with a 128-bit key.
 */
class CompressedBlockDecoder extends BlockDecoder {

    private int[] key = new int[4];
    
    /*
     * Expands the key and passes the data to the base block decoder.
     */
    CompressedBlockDecoder(byte[] keyBytes, byte[] probablyCipheredInputValue, int givenDelStringLength, int windowLength, int encodingBase) {
        super(probablyCipheredInputValue, 
                probablyCipheredInputValue.length, 
                probablyCipheredInputValue.length, 
                givenDelStringLength, 
                windowLength,
                encodingBase);
        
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
