package AlbeRix;

import java.util.Vector;

/**
 * Checks a certificate against a list of trusted certificates.
 */
public class CertVerifier {
    /** Throws when the certificate is not trusted. */
    public static void verify(CryptoParams cert, Vector trusted) throws Exception {
        throw new UnsupportedOperationException();
    }
}
