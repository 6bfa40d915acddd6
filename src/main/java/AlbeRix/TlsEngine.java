package AlbeRix;

import java.util.Vector;

/**
 * TLS record engine behind TlsEngineAdapter.
 */
public class TlsEngine {
    public boolean eventsSuppressed;

    private TlsEngineEvents events;
    private Object owner;
    private boolean traceEnabled;
    private boolean secureRenegotiation;
    private boolean verifyPeer;
    private String serverName;
    private int bufferSize;
    private String signatureAlgorithms;
    private String ecCurves;
    private String keyShareGroups;
    private String tls13SignatureAlgorithms;
    private String supportedGroups;

    public TlsEngine(TlsEngineEvents events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setTraceEnabled(boolean traceEnabled) throws SshException {
        this.traceEnabled = traceEnabled;
    }

    public void setSecureRenegotiation(boolean secureRenegotiation) throws SshException {
        this.secureRenegotiation = secureRenegotiation;
    }

    public void setVerifyPeer(boolean verifyPeer) throws SshException {
        this.verifyPeer = verifyPeer;
    }

    public void setServerName(String serverName) throws SshException {
        this.serverName = serverName;
    }

    public void setBufferSize(int bufferSize) throws SshException {
        this.bufferSize = bufferSize;
    }

    public void setSignatureAlgorithms(String signatureAlgorithms) throws SshException {
        this.signatureAlgorithms = signatureAlgorithms;
    }

    public void setEcCurves(String ecCurves) throws SshException {
        this.ecCurves = ecCurves;
    }

    public void setKeyShareGroups(String keyShareGroups) throws SshException {
        this.keyShareGroups = keyShareGroups;
    }

    public void setTls13SignatureAlgorithms(String tls13SignatureAlgorithms) throws SshException {
        this.tls13SignatureAlgorithms = tls13SignatureAlgorithms;
    }

    public void setSupportedGroups(String supportedGroups) throws SshException {
        this.supportedGroups = supportedGroups;
    }

    private Vector certificates = new Vector();

    /** Adds a certificate (store type, store, password, subject) to offer or trust. */
    public void addCertificate(CryptoParams certificate) throws SshException {
        certificates.addElement(certificate);
    }

    /** Reads ("name") or sets ("name=value") a setting by name. */
    public String config(String setting) throws SshException {
        throw new UnsupportedOperationException();
    }

    /** Encrypts application data; the records go out through onEncryptedData. */
    public void writeData(byte[] data, int offset, int length) throws SshException {
        throw new UnsupportedOperationException();
    }

    /** Feeds bytes received from the peer; application data comes out through onApplicationData. */
    public void writeRecord(byte[] data, int offset, int length, int recordType) throws SshException {
        throw new UnsupportedOperationException();
    }

    public void close() throws SshException {
        throw new UnsupportedOperationException();
    }
}
