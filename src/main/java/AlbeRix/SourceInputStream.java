/*
 * Adapts a ByteSource to an InputStream. fill() moves data from an intermediate ByteBuffer into a
 * fixed chunk array, asking the source for more only when that buffer is empty. Both read methods
 * consume from the chunk, and a fill that yields nothing is treated as end of stream.
 */
package AlbeRix;

import java.io.IOException;
import java.io.InputStream;

class SourceInputStream extends InputStream
{
	private ByteSource source = null;
	private ByteBuffer buffer = new ByteBuffer();
	/**
	 * 0x00020000 is 131072 bytes, the most a single fill can hand out.
	 */
	private byte[] chunk = new byte[0x00020000];
	private int readPos = 0;
	private int fillLength = 0;

	SourceInputStream(ByteSource source)
	{
		this.source = source;
	}

	@Override
	public int read() throws IOException
	{
		if (this.readPos >= this.fillLength)
		{
			fill();
			if (this.fillLength == 0) return(-1);
		}

		int result = this.chunk[this.readPos++];

		// Masking maps the signed byte to 0..255 so a 0xFF byte is not confused with the -1 end
		// marker.
		return(result & 0xFF);
	}

	@Override
	public int read(byte[] buf,int pos,int len) throws IOException
	{
		if (len == 0) return(0);
		// The first byte goes through read() so an immediate end returns -1; a later empty fill
		// returns the count read so far instead.
		int b = read();

		if (b == -1) return(b);
		buf[pos++] = (byte)b;
		len--;
		int n = 1;

		while (len > 0)
		{
			if (this.readPos >= this.fillLength)
			{
				fill();
				if (this.fillLength == 0) return(n);
			}

			// Copies the smaller of the bytes still wanted and the bytes left in the chunk.
			int l = (len < (this.fillLength - this.readPos)) ? len : (this.fillLength - this.readPos);
			
			ArrayUtil.copy(this.chunk,this.readPos,buf,pos,l);
			len -= l;
			this.readPos += l;
			pos += l;
			n += l;
		}

		return(n);
	}

	@Override
	public int available() throws IOException
	{
		return(0);
	}

	// Refills the chunk from the buffer, pulling more data from the source when the buffer is empty
	void fill()
	{
		this.readPos = 0;
		this.fillLength = 0;

		if (this.buffer.length() <= 0) this.source.readInto(this.buffer);

		if (this.buffer.length() > 0)
		{
			this.fillLength = this.buffer.length();
			if (this.fillLength >= chunk.length) this.fillLength = chunk.length;
			ArrayUtil.copy(this.buffer.getBytes(),0,this.chunk,0,this.fillLength);
			// Only the copied prefix is removed, so a buffer larger than the chunk is served over
			// several fills without calling the source again.
			this.buffer.remove(this.fillLength);
		}
	}
}
