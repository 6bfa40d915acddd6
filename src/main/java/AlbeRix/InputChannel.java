package AlbeRix;

import java.io.IOException;
import java.io.InputStream;

/** Input side of a coder: bytes are read from it either directly or as a stream. */
interface InputChannel {
    int read(byte[] buf, int off, int len) throws IOException;

    InputStream getInputStream();
}
