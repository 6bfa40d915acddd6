package AlbeRix;

import java.io.IOException;
import java.io.OutputStream;

/** An output stream that splits the written bytes into the segments listed
 * by a stream descriptor and stores each segment in a block store.
 */
class ChunkedOutputStream extends OutputStream implements SegmentedStream
{
	
	private StreamDescriptor descriptor = null;
    private ItemCollection lookup = null;
    private BlockStore blockStore = null;
    private long bytesWritten = 0;

	/** The segment index in the file descriptor. */
    private int segmentIndex = 0;
    private boolean segmentOpen = false;
	/** The bytes written to the current segment. */
    private long segmentBytes = 0;
	/** The segment size. */
    private long segmentLimit = 0;
    private long totalBytes = 0;
    private ByteSegmentBuffer buffer = new ByteSegmentBuffer();
	private OutputStream segmentStream = null;

    
	/** Construct the stream from the descriptor of its segments, the lookup
     * table of the segment items and the block store to write to.
     */
    public ChunkedOutputStream(StreamDescriptor descriptor, ItemCollection lookup, BlockStore blockStore) {
        this.blockStore = blockStore;
        this.descriptor = descriptor;
        this.lookup = lookup;
    }

    @Override
    public void write(int code)
	throws IOException
    {
		// Start up if not doing yet
		if(!segmentOpen)
		{
			skipEmptySegments();
			startSegment();
		}
		// Write to the stream and buffers
		if(segmentStream != null)
			segmentStream.write(code);
		if(segmentOpen)
			blockStore.writeSegment(descriptor.segments.segmentAt(segmentIndex), new byte[] {(byte)code}, 0, 1);
		buffer.write(code);
		// Advance
		segmentBytes++;
		totalBytes++;
		// Terminate the segment
		if(segmentBytes==segmentLimit)
		{
			finishSegment();
			skipEmptySegments();
		}
    }
    
    
    /** Write data to the block store.
     * @param buffer The buffer to write.
     * @param offset The index in the buffer to start from.
     * @param count The number of bytes to write.
     */
    @Override
    public void write(byte[] buffer, int offset, int count)
    {
    	int len = count;
		int offs = offset;
		while(len != 0)
		{
			// data beyond the last segment is discarded
			if(this.segmentIndex >= this.descriptor.segments.count())
				return;
			// Start another segment
			if(!this.segmentOpen)
			{
				skipEmptySegments();
				startSegment();
			}
			// Write segment bytes
			else
			{
				long remaining = this.segmentLimit-this.segmentBytes;
				// Copy the whole chunk or just a piece of it
				long portion = (len < remaining) ? len : remaining;
				if(this.segmentStream != null)
					try
			        {
						this.segmentStream.write(buffer, offs, (int)portion);
			        }
					catch(IOException ex)
			        {
						// Unlike write(int), this path wraps IOException in SshException.
						throw new SshException(ex);
			        }
				this.buffer.write(buffer, offs, (int)portion);
				int outindex = this.descriptor.segments.segmentAt(this.segmentIndex);
				this.blockStore.writeSegment(outindex, buffer, offs, (int)portion);
				// Advance segment index
				offs += (int)portion;
				this.segmentBytes += portion;
				this.totalBytes += portion;
				remaining -= portion;
				len -= (int)portion;
				// Terminate the segment
				if(remaining==0)
				{
					finishSegment();
					skipEmptySegments();
				}
			}
		}
    }

    
	private void startSegment()
    {
    	// Reset to initial state
    	this.segmentBytes = 0;
    	this.buffer.reset();
		// Past the last segment only the counters are reset and no segment is opened.
		if(this.segmentIndex >= this.descriptor.segments.count())
			return;
		int outindex = this.descriptor.segments.segmentAt(this.segmentIndex);
		ResultItem item = this.lookup.getItem(outindex);
		this.segmentLimit = item.size;
		this.segmentStream = this.blockStore.openSegment(outindex, item.location);
		this.segmentOpen = true;
    }
    
    
	private void finishSegment()
    {
		int outindex = this.descriptor.segments.segmentAt(this.segmentIndex);
		// The whole segment content is also stored from the buffer, besides the streamed writes.
		this.blockStore.storeSegment(outindex, this.buffer.toByteArray());
		this.segmentStream = null;
		this.segmentIndex++;
		this.segmentBytes = 0;
		this.segmentLimit = 0;
		this.segmentOpen = false;
    }
    
    
	private void skipEmptySegments()
    {
    	// Run through any empty chunks
		while(this.segmentIndex < this.descriptor.segments.count())
		{
	    	int outindex = this.descriptor.segments.segmentAt(this.segmentIndex);
	    	ResultItem item = this.lookup.getItem(outindex);
	    	if(item.size != 0)
	    		break;
	    	// Zero size segments are still opened and stored, so the block store sees every
	    	// segment.
	    	startSegment();
	    	finishSegment();
		}
    }

    
    @Override
    public void close()
    throws SshException
    {
		try
	    {
			super.close();
	    }
		catch(IOException ex)
	    {
			throw new SshException(ex);
	    }
		// Reset
		this.segmentStream = null;
		// Closing resets the position, so later writes start again from the first segment;
		// totalBytes is not reset.
		this.segmentIndex = 0;
		this.segmentBytes = 0;
		this.segmentLimit = 0;
		this.segmentOpen = false;
    }
    
    
    @Override
    public long getBytesWritten()
    {
    	// bytesWritten is only changed by the setter and is not counted by the writes.
    	return this.bytesWritten;
    }


    @Override
    public void setBytesWritten(long bytesWritten)
    {
    	this.bytesWritten = bytesWritten;
    }


    @Override
    public OutputStream asOutputStream()
    {
    	return this;
    }
    
    
    @Override
    public long getTotalBytes()
    {
    	return this.totalBytes;
    }

    
	@Override
	public void flush() {
        // Does nothing
    }

}
