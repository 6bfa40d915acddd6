package AlbeRix;

/**
 * INTEGER element (a version number); decoded tells whether it is complete.
 */
class HelperBase extends BaseEncoder {
    boolean decoded;

    public HelperBase() {
        // 0x02 is the ASN.1 INTEGER tag.
        tag = 0x02;
    }

    @Override
    protected int decode(byte[] b, int off) {
        off = super.decode(b, off);
        // decoded reflects done as the last decode call left it, so a partial input leaves it
        // false.
        decoded = done;
        return off;
    }
}
