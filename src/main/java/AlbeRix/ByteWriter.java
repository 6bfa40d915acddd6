/*
 * Builds a byte array from four-byte big-endian ints and raw byte runs, skipping null runs.
 */
package AlbeRix;

import java.io.ByteArrayOutputStream;

/**
 * Appends big-endian ints and raw bytes; ByteReader reads them back.
 */
class ByteWriter {
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeInt(int v) {
        // write keeps only the low 8 bits of its argument, so 258 is written as 00 00 01 02.
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    public void writeBytes(byte[] b) {
        if (b != null)
            out.write(b, 0, b.length);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
