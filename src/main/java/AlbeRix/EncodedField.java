package AlbeRix;

/**
 * INTEGER field; decoded tells whether it is complete.
 */
class EncodedField extends BaseEncoder {
    boolean decoded;

    public EncodedField() {
        // 0x02 is the DER tag of INTEGER.
        tag = 0x02;
    }

    @Override
    protected int decode(byte[] b, int off) {
        off = super.decode(b, off);
        // decoded is set from done after every decode call.
        decoded = done;
        return off;
    }
}
