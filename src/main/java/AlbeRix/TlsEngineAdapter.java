/*
 * Wraps a TlsEngine so callers use unchecked calls and an optional listener. The constructor
 * creates the engine and applies default protocol settings while engine events are muted, then
 * unmutes them. Each public method forwards to the engine and rethrows its SshException as
 * ComponentException. Each engine callback goes to the listener, or is dropped when there is none.
 */
package AlbeRix;

public class TlsEngineAdapter implements TlsEngineEvents {

    private TlsEngine engine = null;
    private TlsEventListener listener = null;

    public TlsEngineAdapter() {
        this(null);
    }

    public TlsEngineAdapter(TlsEventListener listener) {
        this(listener, null);
    }

    /**
     * Without an attachment, the adapter itself is given to the engine as attachment, as well as
     * serving as its event sink.
     */
    public TlsEngineAdapter(TlsEventListener listener, Object attachment) {
        this.listener = listener;
        try {
            // Create the engine instance.
            engine = new TlsEngine(this, attachment == null ? this : attachment);

            // Prevent any listener calls from executing.
            engine.eventsSuppressed = true;

            // Set properties.
            engine.setTraceEnabled(false);
            // Muting spans every default below, so any event these setters raise is not forwarded
            // to the listener.
            engine.setSecureRenegotiation(true);
            engine.setVerifyPeer(true);
            engine.setServerName("*");
            engine.setBufferSize(65535);
            // Each list is one comma-separated string with no spaces, built by concatenation;
            // every line but the last ends with a comma, so a new entry needs one on the line
            // before it.
            engine.setSignatureAlgorithms("sha1-rsa,"
                + "sha1-dsa,"
                + "sha1-ecdsa,"
                + "sha224-rsa,"
                + "sha224-dsa,"
                + "sha224-ecdsa,"
                + "sha256-rsa,"
                + "sha256-dsa,"
                + "sha256-ecdsa,"
                + "sha384-rsa,"
                + "sha384-dsa,"
                + "sha384-ecdsa,"
                + "sha512-rsa,"
                + "sha512-dsa,"
                + "sha512-ecdsa");
            engine.setEcCurves("ecdhe_secp256r1,"
                + "ecdhe_secp384r1,"
                + "ecdhe_secp521r1");
            // Every key share group here also appears in the supported groups list below.
            engine.setKeyShareGroups("ecdhe_secp256r1,"
                + "ecdhe_secp384r1,"
                + "ffdhe_2048,"
                + "ffdhe_3072");
            engine.setTls13SignatureAlgorithms("rsa_pss_sha256,"
                + "rsa_pss_sha384,"
                + "rsa_pss_sha512,"
                + "rsa_pkcs1_sha256,"
                + "rsa_pkcs1_sha384,"
                + "rsa_pkcs1_sha512,"
                + "ecdsa_secp256r1_sha256,"
                + "ecdsa_secp384r1_sha384,"
                + "ecdsa_secp521r1_sha512");
            engine.setSupportedGroups("ecdhe_secp256r1,"
                + "ecdhe_secp384r1,"
                + "ecdhe_secp521r1,"
                + "ffdhe_2048,"
                + "ffdhe_3072,"
                + "ffdhe_4096,"
                + "ffdhe_6144,"
                + "ffdhe_8192");
        } catch (SshException e) {
        }
        // Enable listener calls.
        engine.eventsSuppressed = false;
    }

    /**
     * Setters can override the constructor defaults later, when events are no longer muted.
     */
    public void setSecureRenegotiation(boolean value) {
        try {
            engine.setSecureRenegotiation(value);
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    public void setVerifyPeer(boolean value) {
        try {
            engine.setVerifyPeer(value);
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * The four arguments are bundled into one CryptoParams object for the engine.
     */
    public void addCertificate(int storeType, String store, String password, String subject) {
        try {
            engine.addCertificate(new CryptoParams(storeType, store, password, subject));
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    public void setServerName(String serverName) {
        try {
            engine.setServerName(serverName);
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    public void setBufferSize(int bufferSize) {
        try {
            engine.setBufferSize(bufferSize);
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * Passes the name to the engine's config call and returns its string result.
     */
    public String readString(String name) {
        try {
            return engine.config(name);
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * Unlike writeData, this lets the caller pick the record type; both take a slice of data given
     * by offset and length.
     */
    public void writeRecord(byte[] data, int offset, int length, int recordType) {
        try {
            engine.writeRecord(data, offset, length, recordType);
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    public void writeData(byte[] data, int offset, int length) {
        try {
            engine.writeData(data, offset, length);
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    public void close() {
        try {
            engine.close();
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    @Override
    public void onApplicationData(byte[] data, int offset, int length) {
        // Like every callback here, this does nothing when the adapter was built without a
        // listener.
        if (listener != null) {
            listener.onApplicationData(data, offset, length);
        }
    }

    @Override
    public void onAlert(int code, String description) {
        if (listener != null) {
            listener.onAlert(code, description);
        }
    }

    /**
     * The accept array is passed on as the same object, so whatever the listener stores in it is
     * what the engine reads afterwards. With no listener, it is left as the engine set it.
     */
    @Override
    public void onCertificateRequest(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
        if (listener != null) {
            listener.onCertificateRequest(certEncoded, subject, issuer, status, accept);
        }
    }

    @Override
    public void onHandshakeDone() {
        if (listener != null) {
            listener.onHandshakeDone();
        }
    }

    @Override
    public void onEncryptedData(byte[] data, int offset, int length) {
        if (listener != null) {
            listener.onEncryptedData(data, offset, length);
        }
    }

    @Override
    public void onClose() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onCertificateVerify(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
        // Passes the accept array through in the same way as for certificate requests.
        if (listener != null) {
            listener.onCertificateVerify(certEncoded, subject, issuer, status, accept);
        }
    }

    @Override
    public void onWarning(String message) {
        if (listener != null) {
            listener.onWarning(message);
        }
    }
}
