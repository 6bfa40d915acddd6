/*
 * Reads big-endian ints and byte runs from an array in order, moving a cursor forward. Each read
 * first checks that enough bytes remain, and throws SshException if they do not.
 */
package AlbeRix;

/**
 * Reads what ByteWriter writes: big-endian ints and raw bytes.
 */
class ByteReader {
    private byte[] data;
    private int pos;

    public ByteReader(byte[] data) {
        this.data = data;
        this.pos = 0;
    }

    public int readInt() {
        if (pos + 4 > data.length)
            throw new SshException("Not enough data to read an int.");
        // Masking each byte with 0xff stops sign extension, so bytes 00 00 01 02 give 258.
        int v = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
            | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
        pos += 4;
        return v;
    }

    public byte[] readBytes(int n) {
        if (n < 0 || pos + n > data.length)
            throw new SshException("Not enough data to read " + n + " bytes.");
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }
}
