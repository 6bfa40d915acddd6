/*
 * SHA-384 over the shared long-word digest base: the constructor sets a 384-bit output and then
 * resets, and clone copies the state.
 */
package AlbeRix;

/**
 * SHA-384 message digest.
 * 
 */
public class Sha384Digest extends LongDigestBase {
  
  public Sha384Digest() {
    super();
    this.digestBits = 384;
    this.lengthOffset = 104; // 832 / 8;
    reset();
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    Sha384Digest copy = new Sha384Digest();
    copyStateTo( copy );
    return copy;
  }
}
