package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encoding of the parameter values ParameterTreeModel stores (setValueAt encodes,
 * getValueAt decodes for display): a marker prefix followed by the Base64 of the UTF-8 bytes.
 */
class ValueCodec
{
    /**
     * A plain stored value that starts with this marker and is followed by valid Base64, such as
     * "ENC:abcd", counts as encoded.
     */
    static final String PREFIX = "ENC:";

    /** True for the marker followed by valid Base64. */
    public static boolean isEncoded(String value)
    {
        if (value == null || !value.startsWith(PREFIX)) {
            return false;
        }
        try {
            // The value is decoded in full only to validate it. decode then decodes it again.
            Base64.getDecoder().decode(value.substring(PREFIX.length()));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String encode(String value)
    {
        // value must not be null. Encoding an already encoded value adds a second layer, and
        // decode removes only one.
        return PREFIX + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** The plain text; a value that is not encoded comes back unchanged. */
    public static String decode(String value)
    {
        if (!isEncoded(value)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
