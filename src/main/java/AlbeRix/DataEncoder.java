package AlbeRix;

import java.util.zip.Deflater;

/**
 * Raw deflate (no zlib header) into a byte sink. writeInt writes 4 bytes little-endian
 * straight to the sink, outside the compressed data (gzip header and trailer fields).
 */
class DataEncoder {
    protected ByteSink sink;
    protected Deflater deflater;
    private byte[] outBuf = new byte[8192];

    DataEncoder(ByteSink sink) {
        this(sink, Deflater.DEFAULT_COMPRESSION);
    }

    protected DataEncoder(ByteSink sink, int level) {
        this.sink = sink;
        // true selects raw deflate, with no zlib header or checksum, which is the form gzip data
        // needs.
        this.deflater = new Deflater(level, true);
    }

    void writeByte(int value) {
        writeBytes(new byte[] { (byte) value }, 0, 1);
    }

    void writeBytes(byte[] b, int off, int len) {
        if (len <= 0) {
            return;
        }
        deflater.setInput(b, off, len);
        // Deflate runs until all of the input is taken, so the caller's array is consumed by the
        // time this returns.
        while (!deflater.needsInput()) {
            drain(Deflater.NO_FLUSH);
        }
    }

    /** Writes the rest of the compressed data and ends the deflate stream. */
    void finish() {
        deflater.finish();
        while (!deflater.finished()) {
            drain(Deflater.NO_FLUSH);
        }
        // end() frees the deflater; the encoder cannot compress again after finish.
        deflater.end();
    }

    /** Sync flush: everything written so far can be decoded by the reader. */
    void flushBuffer() {
        int n;
        do {
            n = drain(Deflater.SYNC_FLUSH);
        } while (n == outBuf.length);
    }

    void writeInt(int value) {
        // Little-endian: 0x01020304 is written as 04 03 02 01.
        sink.write(value & 0xff);
        sink.write((value >>> 8) & 0xff);
        sink.write((value >>> 16) & 0xff);
        sink.write((value >>> 24) & 0xff);
    }

    private int drain(int flush) {
        int n = deflater.deflate(outBuf, 0, outBuf.length, flush);
        if (n > 0) {
            sink.write(outBuf, 0, n);
        }
        return n;
    }
}
