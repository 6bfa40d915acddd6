/*
 * Stores settings through its setters; process then encrypts text with Triple DES, using a key
 * made by hashing the password joined with the salt. The ciphertext is rendered by
 * TextEngine.encode. Setters only store values, and process reads the algorithm, password, key
 * hash algorithm, salt and encoding at call time. Those must therefore be set before it runs.
 */
package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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
        // Only "3DES" in any case is accepted; any other value, null included, throws error 1001
        // before a key is made.
        if (!"3DES".equalsIgnoreCase(algorithm)) {
            throw new SshException(1001, "Unknown algorithm: " + algorithm);
        }
        // An empty password throws error 1002.
        if (password.length() == 0) {
            throw new SshException(1002, "No password set");
        }
        try {
            // the DESede key is the first 24 bytes of the hash of password and salt
            byte[] key = MessageDigest.getInstance(keyHashAlgorithm).digest((password + salt).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            // Arrays.copyOf cuts a longer digest to 24 bytes and pads a shorter one with zeros. A
            // 32-byte SHA-256 digest keeps its first 24 bytes, while a 20-byte SHA-1 digest gets
            // four zero bytes appended.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 24), "DESede"));
            // PKCS5 padding rounds the ciphertext up to whole 8-byte blocks, so 5 bytes of UTF-8
            // text give 8 bytes. Those are then Base64 for encoding 0, hex otherwise.
            return TextEngine.encode(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), encoding);
        } catch (Exception ex) {
            // Failures in hashing, cipher set-up or encryption all surface as SshException
            // wrapping the cause.
            throw new SshException(ex);
        }
    }
}
