package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The OFTP2 server's CheckCertTrusted: a partner certificate must chain to one the server already took. */
public class CertTrustTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A certificate file of subject issued by the issuer's key. */
    private String cert(String subject, KeyPair key, String issuer, KeyPair issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        // The serial comes from the clock. Validity starts a minute back so the certificate is
        // already valid when checked, and it lasts one day.
        byte[] der = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L),
                new X500Name(subject), key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())).getEncoded();
        File f = tmp.newFile();
        Files.write(f.toPath(), der);
        return f.getPath();
    }

    @Test
    public void checkCertTrusted() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        KeyPair ca = g.generateKeyPair();
        KeyPair partner = g.generateKeyPair();
        KeyPair other = g.generateKeyPair();
        // Subject and issuer are the same and the certificate is signed with its own key, so it is
        // self-signed.
        String caCert = cert("CN=Odette CA", ca, "CN=Odette CA", ca);
        OftpServer server = new OftpServer(null, null);
        // nothing trusted yet: refused
        assertEquals("the trustAnchors parameter must be non-empty", server.handleProperty(new PropertyLine("CheckCertTrusted=" + caCert)));
        // FailOnUntrustedCert=False only reports it, and the certificate is taken
        server.handleProperty(new PropertyLine("FailOnUntrustedCert=False"));
        // An empty string means accepted. This CA then anchors the later checks.
        assertEquals("", server.handleProperty(new PropertyLine("CheckCertTrusted=" + caCert)));
        // Strict mode is restored so the partner check below proves the chain rather than only
        // reporting it.
        server.handleProperty(new PropertyLine("FailOnUntrustedCert=True"));
        assertEquals("", server.handleProperty(new PropertyLine("CheckCertTrusted=" + cert("CN=Partner", partner, "CN=Odette CA", ca))));
        // same issuer name, other key: the signature does not verify
        assertTrue(server.handleProperty(new PropertyLine("CheckCertTrusted=" + cert("CN=Partner", partner, "CN=Odette CA", other))).contains("ignature"));
    }
}
