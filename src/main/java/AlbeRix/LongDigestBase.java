package AlbeRix;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base of the 64-bit-word SHA-2 digests (SHA-384, SHA-512); the JDK computes the hash.
 */
class LongDigestBase implements Cloneable {
    /** digest length in bits; selects the algorithm */
    int digestBits = 512;
    /** offset of the length field in the last block (kept as set by the subclass) */
    int lengthOffset = 112;

    private MessageDigest md;

    /** Starts a new hash for digestBits. */
    void reset() {
        try {
            // The name is built from digestBits: 384 gives "SHA-384", 512 gives "SHA-512".
            md = MessageDigest.getInstance("SHA-" + digestBits);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    public void update(byte[] b, int off, int len) {
        state().update(b, off, len);
    }

    /** Returns the hash and starts over. */
    public byte[] digest() {
        byte[] r = state().digest();
        reset();
        return r;
    }

    /** Gives the other digest a copy of this digest's state. */
    void copyStateTo(LongDigestBase other) {
        other.digestBits = digestBits;
        other.lengthOffset = lengthOffset;
        try {
            // The clone lets both digests go on hashing independently from the same point.
            other.md = (MessageDigest) state().clone();
        } catch (CloneNotSupportedException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    private MessageDigest state() {
        // Created on first use, so a subclass can set digestBits first; later changes count only
        // after the next reset.
        if (md == null)
            reset();
        return md;
    }
}
