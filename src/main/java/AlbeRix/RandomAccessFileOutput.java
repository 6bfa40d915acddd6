package AlbeRix;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Byte output at the current position of a RandomAccessFile. */
class RandomAccessFileOutput {
    private final RandomAccessFile file;

    RandomAccessFileOutput(RandomAccessFile file) {
        this.file = file;
    }

    void write(byte[] b, int off, int len) throws IOException {
        // Writes at the current file position and advances it by len.
        file.write(b, off, len);
    }

    void seek(long position) throws IOException {
        file.seek(position);
    }

    /** Forces the written bytes to the storage device. */
    void sync() throws IOException {
        // Goes past the OS cache to the device; write alone does not.
        file.getFD().sync();
    }

    void close() throws IOException {
        file.close();
    }
}
