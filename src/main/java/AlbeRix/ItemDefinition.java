package AlbeRix;

/**
 * An AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * A decoded element keeps its content bytes and is written back as it was read.
 */
class ItemDefinition extends BaseEncoder
{
    /** dotted OID of the algorithm */
    String algorithm;
    /** DER encoding of the parameters, or null when absent */
    byte[] parameters;

    public ItemDefinition()
    {
        tag = 0x30;
    }

    public ItemDefinition(String algorithm, byte[] parameters)
    {
        this();
        this.algorithm = algorithm;
        this.parameters = parameters;
    }

    @Override
    public void encode(EncoderOutput out) throws SshException
    {
        if (algorithm == null) {
            super.encode(out);
            return;
        }
        EncoderOutput sub = new EncoderOutput();
        sub.writeOid(algorithm);
        sub.write(parameters);
        sub.writeTag(tag);
        out.write(sub.toByteArray());
    }
}
