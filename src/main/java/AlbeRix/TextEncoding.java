package AlbeRix;

import java.io.UnsupportedEncodingException;

/** Conversions of text to bytes in a named charset. */
final class TextEncoding {

    private TextEncoding() {
    }

    static boolean isUnicode(String encoding) {
        // Only the spellings UTF-8 and UTF8 count, in any case; null is false.
        return encoding != null
                && (encoding.equalsIgnoreCase("UTF-8") || encoding.equalsIgnoreCase("UTF8"));
    }

    static byte[] toUnicodeBytes(String text) {
        return toBytes(text, "UTF-8");
    }

    /** An empty or null encoding means ISO-8859-1, the gzip header charset. */
    static byte[] toBytes(String text, String encoding) {
        try {
            return text.getBytes(encoding == null || encoding.length() == 0 ? "ISO-8859-1" : encoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name reaches the caller as SshException.
            throw new SshException(e);
        }
    }
}
