/*
 * An encoder element, tagged 0x30 unless setTag changes it, whose presence is the BaseEncoder
 * enabled flag, so disabling it drops it from output and input.
 */
package AlbeRix;

/**
 * Optional SEQUENCE element; it is written and read only when present.
 */
class OptionalField extends BaseEncoder {
    public OptionalField() {
        tag = 0x30;
    }

    public boolean isPresent() {
        return isEnabled();
    }

    public void setPresent(boolean present) {
        setEnabled(present);
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    @Override
    public void writeTo(EncoderOutput out) throws SshException {
        if (isPresent())
            super.writeTo(out);
    }

    @Override
    protected int decode(byte[] b, int off) {
        // When the element is absent, decode returns off unchanged, so the next element is read
        // from the same offset.
        if (!isPresent())
            return off;
        return super.decode(b, off);
    }
}
