/*
 * transform does nothing but call processBlock, which subclasses supply; the constructor hands
 * every argument unchanged to BaseEncoder.
 */
package AlbeRix;

/**
 * Block engine whose per-block step is processBlock.
 */
abstract class BlockDecoder extends BaseEncoder {
    boolean encrypted;

    BlockDecoder(byte[] data, int blockSize, int blockSize2, int offset, int length, int wordSize) {
        super(data, blockSize, blockSize2, offset, length, wordSize);
    }

    protected abstract void processBlock() throws Exception;

    @Override
    protected void transform() throws Exception {
        processBlock();
    }
}
