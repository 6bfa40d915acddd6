package AlbeRix;

/**
 * Encoder for NULL values.
 */
class NullValueCodec
    extends BaseEncoder
{
    /**
     * Constructor.
     *
     */
    public NullValueCodec()
    {
        // Tag 5 and a zero length are written for a NULL; no content follows.
        tag = 5;
    }

    // ------------------------ INTERFACE -----------------------------
    /**
     * Encodes this value into the stream.
     *
     */
    @Override
    public void encode(EncoderOutput dos)
        throws SshException
    {
        dos.writeByte(tag);
        dos.writeByte(0);
    }

    /**
     * Decodes a NULL from the raw data at the given offset.
     *
     */
    @Override
    protected int decodeNull(byte[] raw,
                             int offset)
    {
        // A NULL must have zero length; any content is rejected, and no bytes are consumed.
        if (length != 0) throw new SshException(446, "Error decoding: malformed NULL.");

        return finish(raw, offset);
    }
}
