package AlbeRix;

import java.io.FileInputStream;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Checks a certificate against a list of trusted certificates.
 */
public class CertVerifier {
    /**
     * Throws when the certificate is not trusted: the certificates in its file (PEM or DER, end
     * entity first) must chain to one in the files of the trusted ones (CryptoParams).
     */
    public static void verify(CryptoParams cert, Vector trusted) throws Exception {
        // An empty trusted list leaves no anchors, and then PKIXParameters throws
        // InvalidAlgorithmParameterException.
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (int i = 0; i < trusted.size(); i++) {
            for (Certificate c : read((CryptoParams) trusted.elementAt(i))) {
                // Every certificate in each trusted file becomes an anchor, with no name
                // constraints.
                anchors.add(new TrustAnchor((X509Certificate) c, null));
            }
        }
        PKIXParameters params = new PKIXParameters(anchors);
        // No CRL or OCSP lookup is made; only the chain to an anchor is checked.
        params.setRevocationEnabled(false);
        // The certificate path keeps the file's order, so the end entity must come first. A failed
        // check throws CertPathValidatorException.
        CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(read(cert)), params);
    }

    private static List<Certificate> read(CryptoParams p) throws Exception {
        FileInputStream in = new FileInputStream(p.source);
        try {
            return new ArrayList<Certificate>(CertificateFactory.getInstance("X.509").generateCertificates(in));
        } finally {
            // The file is closed even when parsing fails.
            in.close();
        }
    }
}
