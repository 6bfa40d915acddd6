package AlbeRix;

/**
 * SubjectPublicKeyInfo: SEQUENCE { SEQUENCE { algorithm OID }, BIT STRING key }.
 */
class PublicKeyInfo {
    String algorithmId;
    byte[] keyData;

    /**
     * algorithmId and keyData are written as the message name and data; both should be set before
     * calling.
     */
    public byte[] encode() {
        StringBytesMessage msg = new StringBytesMessage();
        msg.name = algorithmId;
        msg.data = keyData;
        EncoderOutput out = new EncoderOutput();
        msg.encode(out);
        return out.toByteArray();
    }
}
