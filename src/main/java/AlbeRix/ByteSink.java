/*
 * Wraps an OutputStream so that callers need not handle the checked IOException. Each write, flush
 * and close goes to the stream, and any failure is thrown again as SshException. The deflate
 * options are only stored and handed back by getOptions.
 */
package AlbeRix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Byte output over an OutputStream; I/O errors are thrown as SshException.
 * With the keep-open flag set, close() flushes but leaves the stream open.
 */
class ByteSink {
    protected OutputStream out;
    protected DeflateOptions options;
    protected boolean keepOpen = false;

    ByteSink(OutputStream out, DeflateOptions options) {
        this.out = out;
        this.options = options;
    }

    /**
     * Set this to true before close() when the caller still owns the underlying stream.
     */
    void setFlag(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    DeflateOptions getOptions() {
        return options;
    }

    public void write(int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    public void write(byte[] b, int off, int len) {
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    public void close() {
        try {
            // The flush still pushes out buffered bytes, so nothing is lost while the stream stays
            // open.
            if (keepOpen) {
                out.flush();
            } else {
                out.close();
            }
        } catch (IOException e) {
            throw new SshException(e);
        }
    }
}
