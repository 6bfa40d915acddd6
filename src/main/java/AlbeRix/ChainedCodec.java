/*
 * Encodes a prefix, the flag part only when it is enabled, and a suffix into a scratch output,
 * then applies the 48-byte block size before copying the bytes out. Decoding walks the same three
 * parts in the same order and stops early when the prefix or suffix reports inactive. Whether the
 * flag part is enabled comes from one byte read after the prefix, and headerRead keeps that byte
 * from being read again on later calls.
 */
package AlbeRix;

/**
 * Chains a prefix, an optional flag part and a suffix into one encoded block.
 */
class ChainedCodec extends BaseEncoder
{
    PrefixEncoder prefix = new PrefixEncoder();
    BaseEncoder flagCodec = new BaseEncoder();
    SuffixEncoder suffix = new SuffixEncoder();
    
    private boolean headerRead = false;
    
    public ChainedCodec()
    {
        blockSize = 48;
        flagCodec.setMode(1);
    }

    @Override
    public void encode(EncoderOutput stream) throws SshException
    {
        // Encode the data
        EncoderOutput data = new EncoderOutput();
        prefix.encode(data);
        if (flagCodec.isEnabled())
        {
            flagCodec.encode(data);
        }
        suffix.encode(data);
        
        // Apply the block size before writing out
        data.setBlockSize(blockSize);
        stream.write(data.toByteArray());
    }

    @Override
    protected int decodeFields(byte[] data, int offset)
    {
        int pos = prefix.decodeBlock(data, offset);
        if (!prefix.active)
            return pos;

        // Read the flag byte once
        if (!headerRead)
        {
            // If the prefix used up all the data, the flag byte is not there yet, so headerRead
            // stays false and the byte is read on a later call.
            if (pos >= data.length)
                return pos;

            readBooleanFlag(data, pos);
        }

        if (flagCodec.isEnabled())
        {
            pos = flagCodec.decodeBlock(data, pos);
        }
        
        int pos2 = suffix.decodeBlock(data, pos);
        if (!suffix.active)
            return pos2;

        return decodeTail(data, pos2);
    }
    
    private void readBooleanFlag(byte[] data, int offset)
    {
        int val = peekByte(data, offset);
        // Any value other than 1 disables the flag part.
        if (val == 1)
            flagCodec.setEnabled(true);
        else
            flagCodec.setEnabled(false);
        
        headerRead = true;
    }
}
