/*
 * Wraps one inner encoder under an outer tag, which defaults to 160. Encoding serializes the inner
 * element into a scratch buffer, tags that buffer, and copies it into the caller's output.
 * Decoding reads the outer header through the base class, hands the rest to the inner decoder, and
 * finishes only once that decoder reports done, so partial input can be resumed by calling again.
 */
package AlbeRix;

class ConstructedSequence extends BaseEncoder
{
    BaseEncoder inner = null;

    public ConstructedSequence()
    {
        this.tag = 160;
    }

    public ConstructedSequence(int tag)
    {
        this.tag = tag;
    }

    @Override
    public void encode(EncoderOutput eo) throws SshException
    {
        EncoderOutput sub = new EncoderOutput();
        this.inner.encode(sub);
        sub.writeTag(this.tag);
        eo.write(sub.toByteArray());
    }

    @Override
    public int decode(byte[] buf, int offs) throws SshException
    {
        if (this.done)
            return offs;

        offs = super.decode(buf, offs);

        if (this.inner == null)
            this.inner = new BaseEncoder();

        offs = this.inner.decode(buf, offs);

        if (!this.inner.done)
            return offs;

        return finish(buf, offs);
    }

    public int decodeWith(byte[] buf, int offs, BaseEncoder coder) throws SshException
    {
        offs = super.decode(buf, offs);
        // The supplied coder is used only when no inner decoder exists yet; a resumed call keeps
        // the earlier one.
        if (this.inner == null)
            this.inner = coder;

        if (!this.inner.done)
        {
            offs = this.inner.decode(buf, offs);
            if (!this.inner.done)
                return offs;
        }

        return finish(buf, offs);
    }

    @Override
    protected int processTail(byte[] buf, int offs)
    {
        return offs;
    }
}
