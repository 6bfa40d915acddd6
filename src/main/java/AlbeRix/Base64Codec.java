package AlbeRix;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Base-64 decoding of text.
 */
public class Base64Codec {
    /** Decodes base-64 text whose characters are read in the given charset; line breaks are allowed. */
    public static byte[] decode(String b64, String charset) throws SshException {
        try {
            // A null or empty charset name falls back to UTF-8.
            String cs = (charset == null || charset.length() == 0) ? "UTF-8" : charset;
            // The MIME decoder skips line breaks and any other characters outside the base-64
            // alphabet.
            return Base64.getMimeDecoder().decode(b64.getBytes(cs));
        } catch (UnsupportedEncodingException ex) {
            // Both an unknown charset name and malformed base-64 text reach the caller as
            // SshException.
            throw new SshException(ex);
        } catch (IllegalArgumentException ex) {
            throw new SshException(ex);
        }
    }
}
