package AlbeRix;

/**
 * OCTET STRING element; active tells whether it is decoded.
 */
class SuffixEncoder extends BaseEncoder {
    boolean active;

    public SuffixEncoder() {
        // 0x04 is the ASN.1 universal tag for OCTET STRING.
        tag = 0x04;
    }

    @Override
    protected int decode(byte[] b, int off) {
        off = super.decode(b, off);
        // active follows done after every decode.
        active = done;
        return off;
    }
}
