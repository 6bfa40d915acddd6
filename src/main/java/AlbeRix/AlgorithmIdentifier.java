package AlbeRix;

/**
 * An AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * Decoding fills algorithm and parameters from the content.
 */
class AlgorithmIdentifier extends BaseEncoder
{
    /** dotted OID of the algorithm */
    String algorithm;
    /** DER encoding of the parameters, or null when absent */
    byte[] parameters;

    public AlgorithmIdentifier()
    {
        // 0x30 is the DER SEQUENCE tag.
        tag = 0x30;
    }

    @Override
    public void encode(EncoderOutput out) throws SshException
    {
        // Without an algorithm, the base element's own content is written.
        if (algorithm == null) {
            super.encode(out);
            return;
        }
        EncoderOutput sub = new EncoderOutput();
        sub.writeOid(algorithm);
        // The parameters follow the OID, as the SEQUENCE orders them.
        sub.write(parameters);
        sub.writeTag(tag);
        out.write(sub.toByteArray());
    }

    /** Keeps the content, then reads the algorithm OID and the parameters from it. */
    @Override
    protected int parseContent(byte[] b, int off)
    {
        off = super.parseContent(b, off);
        // Until the whole element is read, the content is incomplete and is not parsed.
        if (!done)
            return off;
        PrefixEncoder oid = new PrefixEncoder();
        int end = oid.decode(content, 0);
        if (!oid.active)
            throw new SshException(446, "Error decoding: malformed AlgorithmIdentifier.");
        algorithm = toDotted(oid.content);
        // Whatever follows the OID is the parameters, kept as raw DER; nothing after it leaves
        // them null.
        parameters = end < content.length ? ByteUtil.copyOfRange(content, end, content.length - end) : null;
        return off;
    }

    private static String toDotted(byte[] oid)
    {
        StringBuilder sb = new StringBuilder();
        java.math.BigInteger v = java.math.BigInteger.ZERO;
        for (int i = 0; i < oid.length; i++) {
            // Each byte adds 7 bits; a set high bit means more bytes follow for this arc.
            v = v.shiftLeft(7).or(java.math.BigInteger.valueOf(oid[i] & 0x7f));
            if ((oid[i] & 0x80) != 0)
                continue;
            if (sb.length() == 0) {
                // The first value packs two arcs as 40*a+b, with a capped at 2, e.g. 42 gives
                // "1.2" and 85 gives "2.5".
                int first = v.compareTo(java.math.BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                sb.append(first).append('.').append(v.subtract(java.math.BigInteger.valueOf(40L * first)));
            } else {
                sb.append('.').append(v);
            }
            v = java.math.BigInteger.ZERO;
        }
        return sb.toString();
    }
}
