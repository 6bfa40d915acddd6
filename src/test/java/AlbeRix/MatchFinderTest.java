package AlbeRix;

import static org.junit.Assert.*;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** LZMA match finding: every reported match is checked against the input bytes. */
public class MatchFinderTest {

    /** Text-like data whose tail repeats exactly, so long matches reach past the end of the window. */
    static byte[] data(int len) {
        Random r = new Random(1);
        byte[] d = new byte[len];
        for (int i = 0; i < len; i++) {
            // The first 400 bytes are letters a-h. Up to 2000, each byte copies the byte 397 back,
            // except about one in 50 drawn at random. From 2000 on the copy is exact, e.g. d[2500]
            // == d[2103]. The fixed seed makes every run alike.
            d[i] = (byte) (i < 400 ? "abcdefgh".charAt(r.nextInt(8)) : (i < 2000 && r.nextInt(50) == 0) ? r.nextInt(256) : d[i - 397]);
        }
        return d;
    }

    static int checkMatches(LzMatchFinder mf, byte[] d) {
        MatchConstraints m = mf.createMatches();
        int p = mf.getPos();
        int prev = 1;
        for (int i = 0; i < m.count; i++) {
            // Distances are stored one less than the real offset.
            int dist = m.distances[i] + 1;
            int len = m.expected[i];
            // Lengths must rise strictly from above 1, and each match must lie inside the data at
            // both ends.
            assertTrue("pos " + p, len > prev && p - dist >= 0 && p + len <= d.length);
            for (int k = 0; k < len; k++) {
                assertEquals("pos " + p + " dist " + dist + " len " + len, d[p - dist + k], d[p + k]);
            }
            prev = len;
        }
        assertTrue(mf.matches(m));
        // Because lengths rise, the last entry is the longest.
        int longest = m.count > 0 ? m.expected[m.count - 1] : 0;
        if (longest > 1) {
            mf.skip(longest - 1); // as an encoder does after taking the match
        }
        return m.count;
    }

    @Test
    public void reportedMatchesAreRealInTheData() {
        // Both finder types run over the same inputs.
        for (int type : new int[] {4, 20}) {
            int found = 0;
            // these lengths leave skips pending at the end of the window (replayed by finish)
            for (int len = 2800; len <= 2830; len += 7) {
                byte[] d = data(len);
                LzMatchFinder mf = LzMatchFinder.create(1 << 12, 0, 0, 32, 273, type, 0);
                for (int off = 0; off < len; ) {
                    // feed may take fewer bytes than offered, so the offset moves by the amount it
                    // returns.
                    off += mf.feed(d, off, Math.min(1000, len - off));
                    while (mf.hasWindowAhead(0)) {
                        found += checkMatches(mf, d);
                    }
                }
                mf.finish();
                while (mf.hasWindowAhead(0)) {
                    found += checkMatches(mf, d);
                }
                // After finish, at most one byte may remain available.
                assertTrue(mf.available() <= 1);
            }
            assertTrue(found > 500);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownFinderType() {
        // 7 is not one of the accepted finder types.
        LzMatchFinder.create(1 << 12, 0, 0, 32, 273, 7, 0);
    }

    @Test
    public void chaCha20CipherMatchesTheJdk() throws Exception {
        byte[] key = new byte[32];
        byte[] nonce = new byte[12];
        new Random(5).nextBytes(key);
        new Random(6).nextBytes(nonce);
        Cipher jdk = Cipher.getInstance("ChaCha20");
        // The JDK gets its own copy of the nonce because run() overwrites the test's array. Both
        // sides start at counter 7.
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce.clone(), 7));
        // The 12 nonce bytes are enciphered as data before run() overwrites them.
        byte[] expected = jdk.doFinal(nonce);
        // the second argument is both the nonce and the data run() enciphers in place
        ChaCha20Cipher f = new ChaCha20Cipher(key, nonce, 0, nonce.length, 7L);
        f.run();
        assertArrayEquals(expected, nonce);
    }
}
