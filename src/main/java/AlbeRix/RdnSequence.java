/*
 * Encodes a SEQUENCE OF relative distinguished names. Each item is encoded into a temporary
 * buffer, which is then wrapped with the tag and written out; createElement supplies Rdn as the
 * element type.
 */
package AlbeRix;

class RdnSequence extends AsnSequenceOf {
  public RdnSequence() {
    // 48 (0x30) is the tag of a constructed SEQUENCE
    tag = 48;
  }


  @Override
  public void encode(EncoderOutput output) throws ComponentException {
    EncoderOutput encodedSeq = new EncoderOutput();
    for (int i = 0; i < items.size(); i++) {
      // Any non-Rdn item aborts with error 222 before anything reaches the output.
      if (!(items.get(i) instanceof Rdn))
        throw new ComponentException(222, "Type validation error in RDNSequence.");
      ((Rdn)items.get(i)).encode(encodedSeq);
    }
    encodedSeq.wrap(tag);
    output.write(encodedSeq.toByteArray());
  }

  @Override
  protected AsnElement createElement() {
    return new Rdn();
  }
}
