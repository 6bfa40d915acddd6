/*
 * Holds a typed byte payload serialized as an int type, an int length, then the payload bytes; the
 * reader constructor reads exactly that layout.
 */
package AlbeRix;

class LengthPrefixedBlob
{
    public int type = 0;
    public byte[] payload = ByteConstants.EMPTY;

    LengthPrefixedBlob(ByteReader reader)
    {
        this.type = reader.readInt();
        int payloadSize = reader.readInt();
        this.payload = reader.readBytes(payloadSize);
    }

    public LengthPrefixedBlob()
    {
        this.type = 0;
    }

    public LengthPrefixedBlob(int typeCode, byte[] rawData)
    {
        this.type = typeCode;
        this.payload = rawData;
    }

    public byte[] toBytes()
    {
        ByteWriter tempWriter = new ByteWriter();
        tempWriter.writeInt(this.type);
        // A null payload is written as length 0 with no bytes; type 2 with three bytes gives two
        // ints followed by those bytes.
        int dataLen = this.payload == null ? 0 : this.payload.length;
        tempWriter.writeInt(dataLen);
        if (dataLen > 0)
        {
            tempWriter.writeBytes(this.payload);
        }

        return tempWriter.toByteArray();
    }
}
