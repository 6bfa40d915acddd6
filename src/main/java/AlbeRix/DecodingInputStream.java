/*
 * Inflates a stream of raw deflate data by wrapping it in an InflaterInputStream whose Inflater is
 * built in nowrap mode, so the input begins directly with deflate blocks; reads pass straight
 * through to that stream.
 */
package AlbeRix;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** Reads raw deflate data (no zlib header) as plain bytes. */
class DecodingInputStream extends InputStream {
    private final Inflater inflater = new Inflater(true);
    private final InflaterInputStream in;

    DecodingInputStream(InputStream source) {
        this.in = new InflaterInputStream(source, inflater);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
        // The inflater was supplied by this class, so closing the InflaterInputStream does not end
        // it; ending it here releases its native memory.
        inflater.end();
    }
}
