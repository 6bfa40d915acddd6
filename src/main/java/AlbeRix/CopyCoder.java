package AlbeRix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The 7z "Copy" method: the bytes pass unchanged. */
class CopyCoder extends AbstractCoder {

    /**
     * CopyCoder's super call; the bytes pass through encode() unchanged.
     */
    CopyCoder() {
        super(0L);
    }

    @Override
    public void encode() throws SshException {
        // Reads from entry 0 on one side and writes to entry 0 on the other, 4096 bytes at a time.
        InputChannel reader = getValueAt(0);
        OutputChannel writer = getTableEntry(0);
        try {
            byte[] buffer = new byte[4096];
            int n;
            // The copy ends at the first read that returns 0 or less.
            while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // An I/O failure on either side reaches the caller as an SshException with the cause
            // kept.
            throw new SshException(e);
        }
    }

    /** Copies everything the channel gives into the stream. */
    static void copy(InputChannel reader, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Stops at the first read of 0 or less; out is neither flushed nor closed here.
        while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** Copies everything the stream gives into the channel. */
    static void copy(InputStream in, OutputChannel writer) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Stops at the first read of 0 or less; writer is not closed here.
        while ((n = in.read(buffer, 0, buffer.length)) > 0) {
            writer.write(buffer, 0, n);
        }
    }
}
