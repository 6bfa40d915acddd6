package AlbeRix;

/** A growable queue of bytes: appended at the end, removed from the front. */
class ByteBuffer {
    private byte[] data = new byte[0];
    private int length = 0;

    public int length() {
        return length;
    }

    /** The content starts at index 0 of the returned array (which may be longer). */
    public byte[] getBytes() {
        return data;
    }

    public void append(byte[] b, int off, int len) {
        if (length + len > data.length) {
            // The buffer grows to at least double its size, so repeated appends stay linear. For
            // example, 10 bytes in 16 plus 20 more gives max(30, 32) = 32.
            byte[] grown = new byte[Math.max(length + len, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        System.arraycopy(b, off, data, length, len);
        length += len;
    }

    /** Drops n bytes from the front. */
    public void remove(int n) {
        // Removing more than is held empties the buffer.
        n = Math.min(n, length);
        // The remaining bytes move to the front so the content keeps starting at index 0.
        System.arraycopy(data, n, data, 0, length - n);
        length -= n;
    }
}
