package AlbeRix;

/**
 * AlgorithmIdentifier part (a SEQUENCE kept as its content bytes); decoded tells whether it is complete.
 */
class SequencePart extends BaseEncoder {
    boolean decoded;

    public SequencePart() {
        // 0x30 is the DER tag of a constructed SEQUENCE.
        tag = 0x30;
    }

    @Override
    protected int decode(byte[] b, int off) {
        off = super.decode(b, off);
        // Copies the base's done flag after each decode.
        decoded = done;
        return off;
    }
}
