/*
 * Encrypts or decrypts text with AES, using settings stored by its setters. process passes the
 * current mode, key, IV, padding flag and encoding to the static crypt, which relies on encode and
 * decode for the text form of the ciphertext. Encryption turns UTF-8 text into ciphertext written
 * as Base64 or hex; decryption undoes both steps. Setters only store values, so key, IV, mode,
 * padding and encoding must be set before process is called.
 */
package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Block-cipher text engine behind TextProcessor.
 */
public class TextEngine {
    public boolean initializing;

    private TextTransformer events;
    private Object owner;
    private boolean active;
    private int mode;
    private int timeout;
    private int blockSize;
    private byte[] key;
    private byte[] iv;
    private boolean padding;
    private int encoding;

    public TextEngine(TextTransformer events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setActive(boolean active) throws SshException {
        this.active = active;
    }

    public void setMode(int mode) throws SshException {
        this.mode = mode;
    }

    public void setTimeout(int timeout) throws SshException {
        this.timeout = timeout;
    }

    public void setBlockSize(int blockSize) throws SshException {
        this.blockSize = blockSize;
    }

    public void setKey(byte[] key) throws SshException {
        this.key = key;
    }

    public void setIV(byte[] iv) throws SshException {
        this.iv = iv;
    }

    public void setPadding(boolean padding) throws SshException {
        this.padding = padding;
    }

    public void setEncoding(int encoding) throws SshException {
        this.encoding = encoding;
    }

    /** Processes the text with the current key, IV and mode. */
    public String process(String text) throws SshException {
        try {
            // Any failure, such as a wrong key length, bad padding or malformed Base64 or hex, is
            // returned as SshException wrapping the cause.
            return crypt(mode, key, iv, padding, encoding, text);
        } catch (Exception ex) {
            throw new SshException(ex);
        }
    }

    /**
     * Mode 0 encrypts the text and encodes it, any other mode decodes and decrypts it. AES with the
     * given key (16, 24 or 32 bytes): CBC with the IV, or ECB when the IV is empty; PKCS#5 padding or none.
     */
    static String crypt(int mode, byte[] key, byte[] iv, boolean padding, int encoding, String text) throws GeneralSecurityException {
        // When decrypting, the input is ciphertext text, so it is first decoded with the same
        // encoding that encryption used for its output.
        byte[] data = mode == 0 ? text.getBytes(StandardCharsets.UTF_8) : decode(text, encoding);
        // The transformation is assembled from parts: an empty IV with padding gives
        // "AES/ECB/PKCS5Padding", and a 16-byte IV without padding gives "AES/CBC/NoPadding".
        // Without padding the data must already be a multiple of 16 bytes, or doFinal throws.
        Cipher cipher = Cipher.getInstance("AES/" + (iv.length == 0 ? "ECB" : "CBC") + (padding ? "/PKCS5Padding" : "/NoPadding"));
        // ECB takes no IV, so null is passed for it. The key length alone selects AES-128, -192 or
        // -256.
        cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                iv.length == 0 ? null : new IvParameterSpec(iv));
        data = cipher.doFinal(data);
        // Decrypted bytes are read back as UTF-8, matching how encryption turned the text into
        // bytes.
        return mode == 0 ? encode(data, encoding) : new String(data, StandardCharsets.UTF_8);
    }

    /** Encoding 0 is Base64, any other hex. */
    static String encode(byte[] data, int encoding) {
        if (encoding == 0) {
            return StringUtil.toBase64(data);
        }
        // HexFormat.of() writes lowercase digits, e.g. bytes 0x0A 0xFF give "0aff".
        return HexFormat.of().formatHex(data);
    }

    static byte[] decode(String text, int encoding) {
        if (encoding == 0) {
            return Base64.getDecoder().decode(text);
        }
        // parseHex needs an even number of hex digits in either case and throws on any other
        // character.
        return HexFormat.of().parseHex(text);
    }
}
