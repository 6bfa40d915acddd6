/*
 * Encodes a set of digest algorithm identifiers under tag 0x31, writing every element in list
 * order into one buffer before tagging it.
 */
package AlbeRix;

class DigestAlgorithmSet extends BaseEncoder
{
    public DigestAlgorithmSet()
    {
        tag = 0x31;
    }

    @Override
    public void encode(EncoderOutput eo) throws SshException
    {
        EncoderOutput sub = new EncoderOutput();
        for (int i = 0; i < elements.size(); i++)
        {
            // An element of any other type aborts encoding with error 222 before anything reaches
            // eo.
            if (!(elements.get(i) instanceof DigestAlgorithmIdentifier))
            {
                throw new SshException(222, "Type validation error in DigestAlgorithmIdentifiers.");
            }
            ((DigestAlgorithmIdentifier)elements.get(i)).encode(sub);
        }
        sub.writeTag(tag);
        eo.write(sub.toByteArray());
    }

    @Override
    protected BaseEncoder newElement()
    {
        return new DigestAlgorithmIdentifier();
    }
}
