package AlbeRix;

/**
 * Deflate bit writer: bits are packed LSB first into bytes, which queue up until read out.
 * pendingBits counts the bits of the byte not yet complete.
 */
class BitBuffer {
    int pendingBits = 0;
    private int bitAcc = 0;
    private byte[] out = new byte[1024];
    private int outStart = 0;
    private int outEnd = 0;

    public void reset() {
        pendingBits = 0;
        bitAcc = 0;
        outStart = 0;
        outEnd = 0;
    }

    /** True when no bits or bytes are waiting to be read. */
    public boolean isFlushed() {
        return pendingBits == 0 && outStart == outEnd;
    }

    /** Writes the low nbits bits of value (nbits up to 16). */
    public void writeBits(int value, int nbits) {
        // The mask drops bits above nbits. pendingBits is below 8 here, so the shifted value fits
        // in 24 bits.
        bitAcc |= (value & ((1 << nbits) - 1)) << pendingBits;
        pendingBits += nbits;
        while (pendingBits >= 8) {
            putByte(bitAcc & 0xff);
            bitAcc >>>= 8;
            pendingBits -= 8;
        }
    }

    /** Pads the incomplete byte with zero bits. */
    public void alignToByte() {
        if (pendingBits > 0) {
            putByte(bitAcc & 0xff);
            bitAcc = 0;
            pendingBits = 0;
        }
    }

    /** Copies out up to len complete bytes; returns how many. */
    public int readOutput(byte[] buf, int offset, int len) {
        // Returns 0 when no complete byte is queued.
        int n = Math.min(len, outEnd - outStart);
        System.arraycopy(out, outStart, buf, offset, n);
        outStart += n;
        // Once the queue is drained, both indices go back to 0 so putByte refills from the start.
        if (outStart == outEnd) {
            outStart = 0;
            outEnd = 0;
        }
        return n;
    }

    private void putByte(int b) {
        // A full array is first compacted over the bytes already read. It only doubles when all of
        // its bytes are still unread.
        if (outEnd == out.length) {
            if (outStart > 0) {
                System.arraycopy(out, outStart, out, 0, outEnd - outStart);
                outEnd -= outStart;
                outStart = 0;
            } else {
                byte[] grown = new byte[out.length * 2];
                System.arraycopy(out, 0, grown, 0, outEnd);
                out = grown;
            }
        }
        out[outEnd++] = (byte) b;
    }
}
