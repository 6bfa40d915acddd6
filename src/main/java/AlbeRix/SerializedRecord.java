/*
 * Flat record that serializes as an int version, a length-prefixed header, an int sequence, a
 * length-prefixed body and a length-prefixed trailer, in that fixed order.
 */
package AlbeRix;

class SerializedRecord
{	
	public int version = 0;
	public byte[] header;
	public int sequence = 0;
	public byte[] body;
	public byte[] trailer;
	
	// Each byte array is written as its length followed by its content
	public byte[] serialize()
	{
		ByteWriter bw = new ByteWriter();		
		bw.writeInt(this.version);
		
		// A null array is written as length 0 with no content bytes, so null and empty arrays
		// serialize identically.
		int l = this.header == null ? 0 : this.header.length;
		bw.writeInt(l);
		
		if (l > 0)
		{
			bw.writeBytes(this.header);			
		}
		
		bw.writeInt(this.sequence);
		
		l = this.body == null ? 0 : this.body.length;
		bw.writeInt(l);
		
		if (l > 0)
		{
			bw.writeBytes(this.body);
		}

		l = this.trailer == null ? 0 : this.trailer.length;
		bw.writeInt(l);
		
		if (l > 0)
		{
			bw.writeBytes(this.trailer);
		}

		return bw.toByteArray();
	}	
}
