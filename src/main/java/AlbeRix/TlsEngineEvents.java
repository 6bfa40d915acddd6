/*
 * Callbacks through which the TLS engine hands out encrypted records, decrypted data, handshake
 * end, closure, alerts and certificate decisions, the last through a one-element accept array the
 * receiver may overwrite.
 */
package AlbeRix;

/**
 * Events a TlsEngine raises; TlsEngineAdapter implements them.
 */
public interface TlsEngineEvents {
    void onApplicationData(byte[] data, int offset, int length);

    void onAlert(int code, String description);

    void onCertificateRequest(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept);

    void onHandshakeDone();

    void onEncryptedData(byte[] data, int offset, int length);

    void onClose();

    void onCertificateVerify(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept);

    void onWarning(String message);
}
