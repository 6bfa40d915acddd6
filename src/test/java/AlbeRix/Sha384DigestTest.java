/*
 * Checks Sha384Digest against the JDK's SHA-384 MessageDigest for random messages of several
 * lengths. Each message is fed in two halves with a clone taken at the midpoint, and both the
 * original and the clone must finish to the JDK's hash.
 */
package AlbeRix;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

/** SHA-384 against the JDK's MessageDigest. */
public class Sha384DigestTest {

    @Test
    public void equalsMessageDigestAcrossBlocksAndClones() throws Exception {
        Random rnd = new Random(3);
        // SHA-384 pads into 128-byte blocks and needs at least 17 bytes of padding, so 111 bytes
        // still fit one block while 112 need a second; 127 to 129 straddle a block edge.
        int[] lengths = { 0, 1, 111, 112, 127, 128, 129, 1000 };
        Sha384Digest d = new Sha384Digest();
        for (int i = 0; i < lengths.length; i++) {
            byte[] msg = new byte[lengths[i]];
            rnd.nextBytes(msg);
            byte[] want = MessageDigest.getInstance("SHA-384").digest(msg);
            int half = msg.length / 2;
            d.update(msg, 0, half);
            Sha384Digest copy = (Sha384Digest) d.clone();
            d.update(msg, half, msg.length - half);
            assertArrayEquals(want, d.digest());
            // the copy goes on from the half independently; digest() starts over
            copy.update(msg, half, msg.length - half);
            assertArrayEquals(want, copy.digest());
        }
        // After the loop, each digest() call has reset d, so one more digest must equal the hash
        // of the empty message.
        assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(), d.digest());
    }
}
