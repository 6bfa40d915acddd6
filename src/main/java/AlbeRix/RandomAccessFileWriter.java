/*
 * Implements FileDataWriter over a RandomAccessFile by passing every call to one
 * EncodingDataWriter. The constructor builds that writer around a RandomAccessFileOutput for the
 * given file, codec stream and character encoding. Besides the interface methods, it exposes
 * flush, sync, seek and a few settings of that writer.
 */
package AlbeRix;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writer for binary data backed by a RandomAccessFile.
 */
public class RandomAccessFileWriter implements FileDataWriter {
    /**
     * Assigned only in the constructor; every method delegates to it.
     */
    private EncodingDataWriter writer;

    @Override
    public void setAutoClose(final boolean shouldAutoClose) {
        this.writer.setAutoClose(shouldAutoClose);
    }

    @Override
    public void setCharEncoding(final long fileCharEncoding) {
        this.writer.setCharEncoding(fileCharEncoding);
    }

    @Override
    public void setBufferSize(final int bufferSize) {
        this.writer.setBufferSize(bufferSize);
    }

    @Override
    public void setBinary(final boolean binary) {
        // Binary mode is a property of the writer's format object, not of the writer itself.
        this.writer.getFormat().setBinary(binary);
    }

    public RandomAccessFileWriter(final RandomAccessFile raf, final CodecStream codecStream, final String charEncoding) {
        this.writer = new EncodingDataWriter(new RandomAccessFileOutput(raf), codecStream, charEncoding);
    }

    @Override
    public void setOutput(final FileTarget fileWriter) throws IOException {
        this.writer.setOutput(fileWriter);
    }

    /**
     * begin, write, finish and close are forwarded in the order the caller uses them; this class
     * keeps no state of its own to check that order.
     */
    @Override
    public void begin() throws SshException, IOException {
        this.writer.begin();
    }

    @Override
    public void write(final byte[] buf, final int offset, final int count) throws IOException {
        this.writer.write(buf, offset, count);
    }

    @Override
    public void finish() throws IOException {
        this.writer.finish();
    }

    @Override
    public void close() throws IOException {
        this.writer.close();
    }

    @Override
    public void setNewLine(final String newLine) {
        this.writer.setNewLine(newLine);
    }

    public void flush() throws IOException {
        this.writer.flush();
    }

    public void setAutoFlush(final boolean autoFlush) {
        this.writer.setAutoFlush(autoFlush);
    }

    public void setBuffered(final boolean buffered) {
        this.writer.setBuffered(buffered);
    }

    /** Writes the buffered bytes and forces the file to the storage device. */
    public void sync() throws IOException {
        this.writer.sync();
    }

    public void setPath(final String path) {
        this.writer.setPath(path);
    }

    public void seek(final long position) {
        // Moves the writer's position; unlike flush and sync, it declares no IOException.
        this.writer.seek(position);
    }
}
