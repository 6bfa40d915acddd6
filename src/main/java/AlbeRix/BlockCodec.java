/*
 * Serializes and parses one tagged block made of a header, eight encoded fields and an optional
 * extension. writeTo writes these elements in a fixed order into a scratch buffer, wraps that
 * buffer with tag 48 and hands the bytes to the caller's writer. parseFields reads the same
 * elements in the same order and stops at the first one that fails to decode. After the last field
 * it checks the next tag once per instance, and only a tag of 48 switches the extension on before
 * finishDecode completes the block.
 */
package AlbeRix;

class BlockCodec extends BaseEncoder{

    public BlockCodec()
    {
        // Outer tag passed to content.wrap in writeTo.
        tagNumber = 48;
    }

    @Override
    public void writeTo(EncoderOutput writer) throws ConfigException  
    {
        // Collecting the fields in a separate buffer first lets the whole content be wrapped with
        // the tag before anything reaches writer.
        EncoderOutput content = new EncoderOutput();
        // This write order must stay in step with the decode order in parseFields.
        header.writeTo(content);
        nameField.writeTo(content);
        valueField.writeTo(content);
        lengthField.writeTo(content);
        flagsField.writeTo(content);
        sizeField.writeTo(content);
        crcField.writeTo(content);
        checksumField.writeTo(content);
        payloadField.writeTo(content);
        
        if(extension.isPresent())
        {
            // The extension is written with tag 48.
            extension.setTag(48);
            extension.writeTo(content);
        }
        content.wrap(tagNumber);
        writer.write(content.toByteArray());
    }

    @Override
    protected int parseFields(byte[] data, int off)
    {
        off = header.decode(data, off);
        // Each field is decoded only if the one before it decoded, and off advances by the new
        // offset each decode returns.
        if(header.decoded)
        {
            off = nameField.decode(data, off);
            if(nameField.decoded)
            {
                off = valueField.decode(data, off);
                if(valueField.decoded)
                {
                    off = lengthField.decode(data, off);
                    if(lengthField.decoded)
                    {
                        off = flagsField.decode(data, off);
                        if(flagsField.decoded)
                        {
                            off = sizeField.decode(data, off);
                            if(sizeField.decoded)
                            {
                                off = crcField.decode(data, off);
                                if(crcField.decoded)
                                {
                                    off = checksumField.decode(data, off);
                                    if(checksumField.decoded)
                                    {
                                        off = payloadField.decode(data, off);
                                        if(payloadField.decoded)
                                        {
                                            
                                            // The tag after the payload is checked only once per
                                            // instance; at end of content decoding finishes without
                                            // an extension.
                                            if(!tagChecked)
                                            {
                                                // A missing tag leaves tagChecked false, so a later
                                                // call on this instance looks again.
                                                if(!hasTag(data, off))
                                                    return finishDecode(data, off);
                                                checkTag(data, off);
                                            }
                                            if(extension.isPresent())
                                                off = extension.decode(data, off);
                                            return finishDecode(data, off);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when a field fails to decode: the offset from that field is returned and
        // finishDecode is not called.
        return off;
    }

    // the optional extension is present when the next tag is 48
    private void checkTag(byte[] data, int off)
    {
        int tag = readTag(data, off);
        if(tag == 48)
        {
            extension.setPresent(true);
        }
        // Set for any tag, so a tag other than 48 is not looked at again and this method leaves
        // the extension unflagged.
        tagChecked = true;
    }

    SalesforceDefaultHelper header = new SalesforceDefaultHelper();
    EncodedField nameField = new EncodedField();
    EncodedField valueField = new EncodedField();
    EncodedField lengthField = new EncodedField();
    EncodedField flagsField = new EncodedField();
    EncodedField sizeField = new EncodedField();
    EncodedField crcField = new EncodedField();
    EncodedField checksumField = new EncodedField();
    EncodedField payloadField = new EncodedField();
    
    OptionalField extension = new OptionalField();
    private boolean tagChecked = false;
}
