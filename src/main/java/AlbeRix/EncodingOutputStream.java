package AlbeRix;

import java.io.IOException;
import java.io.OutputStream;

/** An output stream that passes the written bytes to an encoder
 * backed by a byte sink.
 */
class EncodingOutputStream extends OutputStream {

    protected DataEncoder encoder = null;
    protected ByteSink sink = null;
    protected boolean started = false;
    /**
     * Starts as true but both constructors set it to false.
     */
    boolean closed = true;

    /** Construct a stream without encoder or sink.
     */
    public EncodingOutputStream() {
        sink = null;
        encoder = null;
        // This stream has no encoder or sink, so write, flush and close will fail unless a
        // subclass supplies them.
        closed = false;
    }

    /** Construct a stream that encodes into the given output stream.
     */
    public EncodingOutputStream(OutputStream ostream) {
        this.sink = new StreamSink(ostream, null);
        encoder = new DataEncoder(sink);
        started = false;
        closed = false;
    }

    void setFlag(boolean flag) {
        if (sink != null)
            sink.setFlag(flag);
    }

    void writeByte(int value) {
        encoder.writeByte(value);
    }
    
    /** The header is written when the first bytes are added or when
     * the stream is closed, if nothing was ever added.
     * This default implementation does nothing.
     * It is up to individual classes to override this behavior.
     */
    protected void writeHeader() throws IOException {
    }

    /** The trailer is written when the stream is closed.
     * This default implementation does nothing.
     * It is up to individual classes to override this behavior.
     */
    protected void writeTrailer() throws IOException {
    }
    
    /**
     * Write a single byte.
     */
    @Override
    public void write(int b) throws IOException {
        byte[] dummy = new byte[1];
        dummy[0] = (byte) b;
        // Single bytes go through the array path so the header and closed checks apply to them
        // too.
        write(dummy, 0, 1);
    }

    /**
     * Write all of a byte array.
     */
    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Write a range of a byte array to the stream.
     */
    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException {
        if (closed)
            throw new IOException("Output stream was already closed.");
        // A negative len is not rejected here and is passed on to the encoder.
        if (offset < 0 || offset+len > buffer.length)
            throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
        // The header is written lazily, exactly once, before the first payload bytes.
        if (!started) {
            writeHeader();
            started = true;
        }
        this.encoder.writeBytes(buffer, offset, len);
    }

    /** Done processing.  Terminate the stream and give up output resources.
     */
    @Override
    public void close() throws IOException {
        // close may be called repeatedly; only the first call writes anything.
        if (closed)
            return;
        // A stream closed without any writes still gets a header, so the output is always framed.
        if (!started)
            writeHeader();
        // The encoder is finished before the trailer so buffered payload precedes it.
        this.encoder.finish();
        writeTrailer();
        this.sink.flush();
        this.sink.close();        
        this.closed = true;
    }


    /** Flush accumulated data, if any.
     */
    @Override
    public void flush() throws IOException {
	if (closed)
	    throw new IOException("Output stream was already closed.");
	this.encoder.flushBuffer();
	this.sink.flush();
    }


    protected void writeInt(int val) throws IOException {
        this.encoder.writeInt(val);
    }
}
