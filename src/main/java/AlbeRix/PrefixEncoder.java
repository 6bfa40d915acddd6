package AlbeRix;

/**
 * OBJECT IDENTIFIER element; active tells whether it is decoded.
 */
class PrefixEncoder extends BaseEncoder {
    boolean active;

    public PrefixEncoder() {
        // 0x06 is the ASN.1 tag of an OBJECT IDENTIFIER.
        tag = 0x06;
    }

    @Override
    protected int decode(byte[] b, int off) {
        off = super.decode(b, off);
        // active follows done once the element has been decoded.
        active = done;
        return off;
    }
}
