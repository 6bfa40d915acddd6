/*
 * Checks that DsaKeyHolder rebuilds the same DSA keys the JDK generated, from the domain
 * parameters plus either the private or the public value. It also checks that an incomplete
 * holder, or an unknown provider name, fails with SshException code 280. The EdDSA test wraps the
 * raw public key cut from a JDK encoding in EdDsaPublicKey. It then requires byte-identical X.509
 * output that the JDK's KeyFactory reads back to an equal key.
 */
package AlbeRix;

import static org.junit.Assert.*;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.Test;

/** DSA and EdDSA key objects against the JDK's key factories. */
public class KeyTest {

    @Test
    public void dsaKeysEqualJdkKeys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        // The keySize() assertion below expects exactly this bit length back from a holder built
        // from these parameters.
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        DSAParams p = ((DSAPublicKey) kp.getPublic()).getParams();

        // the public value is worked out from the private one
        DsaKeyHolder h = new DsaKeyHolder();
        h.prime = p.getP();
        h.subprime = p.getQ();
        h.generator = p.getG();
        h.privateValue = ((DSAPrivateKey) kp.getPrivate()).getX();
        // No provider name is passed here; the public-only holder below names "SUN", and the third
        // bad holder names one that is not installed.
        h.buildKeys(null);
        assertEquals(kp.getPublic(), h.publicKey);
        assertEquals(kp.getPrivate(), h.privateKey);
        assertEquals(2048, h.keySize());

        // A holder with only the public value must still build the public key and leave privateKey
        // null rather than fail.
        DsaKeyHolder pub = new DsaKeyHolder();
        pub.prime = p.getP();
        pub.subprime = p.getQ();
        pub.generator = p.getG();
        pub.publicValue = ((DSAPublicKey) kp.getPublic()).getY();
        pub.buildKeys("SUN");
        assertEquals(kp.getPublic(), pub.publicKey);
        assertNull(pub.privateKey);

        // bad[0] lacks the generator, bad[1] has neither a private nor a public value, and bad[2]
        // is complete but is paired with an unknown provider below; all three must give code 280.
        DsaKeyHolder[] bad = { new DsaKeyHolder(), new DsaKeyHolder(), new DsaKeyHolder() };
        bad[0].prime = p.getP();
        bad[0].subprime = p.getQ();
        bad[0].privateValue = h.privateValue;
        bad[1].prime = p.getP();
        bad[1].subprime = p.getQ();
        bad[1].generator = p.getG();
        bad[2].prime = p.getP();
        bad[2].subprime = p.getQ();
        bad[2].generator = p.getG();
        bad[2].privateValue = h.privateValue;
        String[] providers = { null, null, "NoSuchProvider" };
        for (int i = 0; i < bad.length; i++) {
            try {
                bad[i].buildKeys(providers[i]);
                // Reached only if buildKeys accepted a holder it should reject; the index names
                // which one.
                fail("holder " + i);
            } catch (SshException e) {
                assertEquals(280, e.getCode());
            }
        }
    }

    @Test
    public void edDsaEncodingIsReadByJdk() throws Exception {
        String[] curves = { "Ed25519", "Ed448" };
        EdDsaParameters[] params = { EdDsaParameters.ED25519, EdDsaParameters.ED448 };
        // Raw public key lengths in bytes: 32 for Ed25519 and 57 for Ed448.
        int[] sizes = { 32, 57 };
        for (int i = 0; i < curves.length; i++) {
            PublicKey jdk = KeyPairGenerator.getInstance(curves[i]).generateKeyPair().getPublic();
            byte[] spki = jdk.getEncoded();
            // In SubjectPublicKeyInfo the key's BIT STRING comes last, so the raw key is the final
            // sizes[i] bytes of the encoding.
            byte[] raw = Arrays.copyOfRange(spki, spki.length - sizes[i], spki.length);
            EdDsaPublicKey key = new EdDsaPublicKey(raw, params[i]);
            assertArrayEquals(spki, key.getEncoded());
            // Decoding through the JDK's own KeyFactory shows the encoding is accepted and not
            // merely byte-equal.
            assertEquals(jdk, KeyFactory.getInstance(curves[i]).generatePublic(new X509EncodedKeySpec(key.getEncoded())));
        }
    }
}
