package AlbeRix;

import java.io.IOException;

/** A file output that can be opened, attached to a target, written, positioned and closed. */
interface OutputHandle {
    void setAutoFlush(boolean flush) throws IOException;

    void setBuffered(boolean buffered);

    void close() throws IOException;

    /**
     * Gives the handle the FileTarget it writes into.
     */
    void attach(FileTarget output) throws IOException;

    void write(byte[] b, int off, int len) throws IOException;

    void setBufferSize(int size);

    /**
     * Opening may fail with an SshException as well as an IOException.
     */
    void open() throws IOException, SshException;

    void flushBuffer() throws IOException;

    void setPath(String path);

    void seek(long position);
}
