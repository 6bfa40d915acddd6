package AlbeRix;

/**
 * OCTET STRING part; decoded tells whether it is complete.
 */
class ContentPart extends BaseEncoder {
    boolean decoded;

    public ContentPart() {
        // 0x04 is the ASN.1 universal tag for OCTET STRING.
        tag = 0x04;
    }

    @Override
    protected int decode(byte[] b, int off) {
        off = super.decode(b, off);
        decoded = done;
        return off;
    }
}
