package AlbeRix;

import java.io.IOException;
import java.io.OutputStream;

/** Output side of a coder: bytes are written to it either directly or as a stream. */
interface OutputChannel {
    /**
     * Writes len bytes of buf, starting at off.
     */
    void write(byte[] buf, int off, int len) throws IOException;

    /**
     * The same output as a stream.
     */
    OutputStream getOutputStream();
}
