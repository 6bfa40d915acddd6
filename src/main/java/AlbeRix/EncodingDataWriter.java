/*
 * Writes bytes to a RandomAccessFileOutput, either directly or through an in-memory buffer, and
 * optionally through a CodecStream that takes input through process and gives output through read.
 * In text mode, writeText splits each call at CR and LF, and a CR at the end of a call is held in
 * pendingCr until the next byte shows whether it starts a CR LF pair. begin resets the buffer, the
 * held CR and the codec for a new run. finish writes any held CR, flushes, and drains the codec,
 * and close calls finish if it has not run, then closes the file when autoClose is set.
 */
package AlbeRix;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Writes bytes to a file, through a buffer and, when one is given, through a CodecStream.
 * In text mode (not binary) each line end (CR LF or LF) is written as the configured new line.
 */
class EncodingDataWriter implements FileDataWriter, BufferedOutput {

    /** Whether the data is binary or text. */
    static class Format {
        private boolean binary = true;

        public void setBinary(boolean binary) {
            this.binary = binary;
        }

        public boolean isBinary() {
            return binary;
        }
    }

    private final RandomAccessFileOutput output;
    private final CodecStream codec;
    private final String charEncoding;
    private final Format format = new Format();
    private long charEncodingCode;
    private String newLine = System.getProperty("line.separator");
    private boolean autoClose = true;
    private boolean autoFlush = false;
    private boolean buffered = true;
    private byte[] buffer = new byte[8192];
    private int count = 0;
    private boolean pendingCr = false;
    private boolean finished = false;
    private FileTarget target;
    private String path;

    EncodingDataWriter(RandomAccessFileOutput output, CodecStream codec, String charEncoding) {
        this.output = output;
        this.codec = codec;
        this.charEncoding = charEncoding;
    }

    public Format getFormat() {
        return format;
    }

    public void setAutoClose(boolean shouldAutoClose) {
        this.autoClose = shouldAutoClose;
    }

    public void setCharEncoding(long fileCharEncoding) {
        this.charEncodingCode = fileCharEncoding;
    }

    public void setBinary(boolean binary) {
        format.setBinary(binary);
    }

    public void setNewLine(String newLine) {
        this.newLine = newLine;
    }

    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    public void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setOutput(FileTarget target) throws IOException {
        this.target = target;
    }

    /** Keeps the buffered bytes; the buffer never shrinks below them. */
    public void setBufferSize(int size) {
        // Example: with 5 bytes buffered, a requested size of 0 gives a 5-byte buffer; with
        // nothing buffered it gives a 1-byte buffer.
        byte[] resized = new byte[Math.max(Math.max(size, 1), count)];
        System.arraycopy(buffer, 0, resized, 0, count);
        buffer = resized;
    }

    public void begin() throws SshException, IOException {
        count = 0;
        pendingCr = false;
        finished = false;
        if (codec != null) {
            codec.reset();
        }
    }

    public void write(byte[] buf, int offset, int len) throws IOException {
        if (format.isBinary()) {
            put(buf, offset, len);
        } else {
            writeText(buf, offset, len);
        }
        if (autoFlush) {
            flush();
        }
    }

    private void writeText(byte[] buf, int offset, int len) throws IOException {
        byte[] nl = newLineBytes();
        int start = offset;
        int end = offset + len;
        for (int i = offset; i < end; i++) {
            byte b = buf[i];
            // A held CR followed by anything other than LF was a bare CR and is written unchanged;
            // followed by LF it is dropped, and the LF then writes the new line.
            if (pendingCr) {
                pendingCr = false;
                if (b != '\n') {
                    put(new byte[] { '\r' }, 0, 1);
                }
            }
            if (b == '\r' || b == '\n') {
                put(buf, start, i - start);
                start = i + 1;
                if (b == '\r') {
                    pendingCr = true;
                } else {
                    put(nl, 0, nl.length);
                }
            }
        }
        // This writes the bytes after the last line end; a trailing CR is not among them, because
        // it waits in pendingCr.
        put(buf, start, end - start);
    }

    private byte[] newLineBytes() throws UnsupportedEncodingException {
        String nl = newLine == null ? "" : newLine;
        // A null or empty encoding name uses the platform default charset.
        return charEncoding == null || charEncoding.length() == 0 ? nl.getBytes() : nl.getBytes(charEncoding);
    }

    private void put(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return;
        }
        if (!buffered) {
            writeOut(b, off, len);
            return;
        }
        // Data that would overflow the buffer flushes it first; a chunk larger than the whole
        // buffer then goes straight out instead of being copied.
        if (count + len > buffer.length) {
            flush();
            if (len > buffer.length) {
                writeOut(b, off, len);
                return;
            }
        }
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    /** Writes the buffered bytes to the file. */
    public void flush() throws IOException {
        if (count > 0) {
            int n = count;
            // count is cleared before writing, so if writeOut throws, these bytes are not written
            // again by a later flush.
            count = 0;
            writeOut(buffer, 0, n);
        }
    }

    private void writeOut(byte[] b, int off, int len) throws IOException {
        if (codec == null) {
            output.write(b, off, len);
            return;
        }
        int done = 0;
        while (done < len) {
            // process reports how much input it took, and its output is read off after each call;
            // a round that takes no input and gives no output would never end, so it throws
            // instead.
            int used = codec.process(b, off + done, len - done);
            boolean produced = pumpCodec();
            if (used <= 0 && !produced) {
                throw new IOException("The codec accepted no input");
            }
            // A negative count from process is treated as no progress.
            done += Math.max(used, 0);
        }
    }

    private boolean pumpCodec() throws IOException {
        byte[] tmp = new byte[4096];
        boolean any = false;
        int n;
        while ((n = codec.read(tmp, 0, tmp.length)) > 0) {
            output.write(tmp, 0, n);
            any = true;
        }
        return any;
    }

    /** Writes what is buffered and, with a codec, closes its output on a byte boundary. */
    public void finish() throws IOException {
        if (pendingCr) {
            pendingCr = false;
            put(new byte[] { '\r' }, 0, 1);
        }
        flush();
        if (codec != null) {
            // Output that is still readable is moved to the file first; drain then yields the
            // codec's final bytes until it returns 0 or less.
            pumpCodec();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = codec.drain(tmp, 0, tmp.length)) > 0) {
                output.write(tmp, 0, n);
            }
        }
        finished = true;
    }

    public void close() throws IOException {
        if (!finished) {
            finish();
        }
        if (autoClose) {
            output.close();
        }
    }

    public void seek(long position) {
        try {
            // Buffered bytes belong before the new position, so they are written before seeking.
            flush();
            output.seek(position);
        } catch (IOException e) {
            // seek declares no checked exception, so an IOException is wrapped in SshException.
            throw new SshException(e);
        }
    }

    public void sync() throws IOException {
        flush();
        output.sync();
    }
}
