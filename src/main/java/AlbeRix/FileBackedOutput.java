/*
 * Adapts a RandomAccessFile to the output interfaces by forwarding nearly every call to a
 * RandomAccessFileWriter built over the same file. Attach is the one call with logic of its own:
 * when a pending length is set, it cuts the file back to that length and repositions the writer
 * there before handing the writer the new target.
 */
package AlbeRix;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileBackedOutput extends AbstractOutput implements OutputHandle
{
    /**
     * Receives the writes, flushes, seeks and buffer settings made on this output.
     */
    RandomAccessFileWriter delegate;
    RandomAccessFile file;

    public FileBackedOutput(final RandomAccessFile file, final CodecStream codecStream, final String charEncoding) {
        this.file = file;
        // channel is inherited from AbstractOutput, and attach truncates the file through it.
        this.channel = file.getChannel();
        this.delegate = new RandomAccessFileWriter(file, codecStream, charEncoding);
    }
    
    @Override
    public void setAutoFlush(final boolean flush) throws IOException {
        this.delegate.setAutoFlush(flush);
    }
    
    @Override
    public void setBuffered(final boolean flush) {
        this.delegate.setBuffered(flush);
    }
    
    @Override
    public void close() throws IOException {
        super.close();
        this.delegate.close();
    }
    
    @Override
    public void attach(final FileTarget output) throws IOException {
        // A pendingLength of zero means there is nothing to trim, so only the output target is
        // swapped.
        if (this.pendingLength != 0L) {
            // The channel and the file length are both cut to pendingLength. The writer is then
            // seeked and synced to that end so that later writes continue there, and clearing the
            // field makes the trim happen once per setting. For example, with pendingLength 4096 a
            // 10000-byte file shrinks to 4096 bytes and writing resumes at offset 4096.
            this.channel.truncate(this.pendingLength);
            this.file.setLength(this.pendingLength);
            this.delegate.seek(this.pendingLength);
            this.delegate.sync();
            this.pendingLength = 0L;
        }
        this.delegate.setOutput(output);
    }
    
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        this.delegate.write(b, off, len);
    }
    
    @Override
    public void setBufferSize(final int size) {
        this.delegate.setBufferSize(size);
    }
    
    @Override
    public void open() throws IOException, SshException {
        this.delegate.begin();
    }
    
    @Override
    public void flushBuffer() throws IOException {
        this.delegate.flush();
    }
    
    @Override
    public void setPath(final String s) {
        this.delegate.setPath(s);
    }
    
    @Override
    public void seek(final long l) {
        this.delegate.seek(l);
    }
}
