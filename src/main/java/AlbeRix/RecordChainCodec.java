/*
 * Encodes and decodes a fixed chain of three parts, a SalesforceDefaultHelper, a SequencePart and
 * a ContentPart, under tag 48. encode writes them in that order into a fresh buffer, wraps it with
 * the tag and appends the bytes to the target. decodeFields reads them in the same order, stops at
 * the first part not marked decoded and returns its offset, and hands any remaining bytes to
 * decodeRemainder.
 */
package AlbeRix;

class RecordChainCodec extends BaseEncoder {
    SalesforceDefaultHelper first = new SalesforceDefaultHelper();
    SequencePart second = new SequencePart();
    ContentPart third = new ContentPart();

    public RecordChainCodec() {
        this.tag = 48;
    }

    @Override
    public void encode(EncoderOutput target) throws SshException {
        EncoderOutput content = new EncoderOutput();
        this.first.encode(content);
        this.second.encode(content);
        this.third.encode(content);
        content.wrap(this.tag);
        target.writeBytes(content.toBytes());
    }

    @Override
    protected int decodeFields(byte[] data, int offset) {
        offset = this.first.read(data, offset);
        if (!this.first.decoded) {
            return offset;
        } else {
            offset = this.second.read(data, offset);
            if (!this.second.decoded) {
                return offset;
            } else {
                offset = this.third.read(data, offset);
                return !this.third.decoded ? offset : this.decodeRemainder(data, offset);
            }
        }
    }
}
