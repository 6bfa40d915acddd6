package AlbeRix;

/**
 * Password-based text cipher behind TextEncryptor.
 */
public class TextCipher {
    public boolean initializing;

    private EncryptionObserver events;
    private Object owner;
    private boolean active;
    private String algorithm;
    private String hashAlgorithm;
    private String keyHashAlgorithm;
    private String password;
    private int encoding;
    private String salt;

    public TextCipher(EncryptionObserver events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setActive(boolean active) throws SshException {
        this.active = active;
    }

    public void setAlgorithm(String algorithm) throws SshException {
        this.algorithm = algorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) throws SshException {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setKeyHashAlgorithm(String keyHashAlgorithm) throws SshException {
        this.keyHashAlgorithm = keyHashAlgorithm;
    }

    public void setPassword(String password) throws SshException {
        this.password = password;
    }

    public void setEncoding(int encoding) throws SshException {
        this.encoding = encoding;
    }

    public void setSalt(String salt) throws SshException {
        this.salt = salt;
    }

    /** Encrypts the text with the key derived from password and salt. */
    public String process(String text) throws SshException {
        throw new UnsupportedOperationException();
    }
}
