package AlbeRix;

/** The 7zAES method (SHA-256 key stretching and AES-256-CBC). */
class AesCoder extends AbstractCoder {
    private final boolean encoding;

    AesCoder(boolean encode) {
        super(0x06F10701L);
        this.encoding = encode;
    }

    @Override
    public void encode() throws SshException {
        throw new UnsupportedOperationException();
    }
}
