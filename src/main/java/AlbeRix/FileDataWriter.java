package AlbeRix;

import java.io.IOException;

/** Writes data to a file: settings first, then begin, write, finish and close. */
interface FileDataWriter {
    void setAutoClose(boolean shouldAutoClose);

    /**
     * The encoding is a numeric code, not a charset name.
     */
    void setCharEncoding(long fileCharEncoding);

    void setBufferSize(int bufferSize);

    void setBinary(boolean binary);

    void setOutput(FileTarget target) throws IOException;

    /**
     * Settings made after begin are not covered by the order above.
     */
    void begin() throws SshException, IOException;

    void write(byte[] buf, int offset, int count) throws IOException;

    void finish() throws IOException;

    void close() throws IOException;

    void setNewLine(String newLine);
}
