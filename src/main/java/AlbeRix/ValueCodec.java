package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encoding of stored parameter values (masked values are not kept as plain text):
 * a marker prefix followed by the Base64 of the UTF-8 bytes.
 */
class ValueCodec
{
    static final String PREFIX = "ENC:";

    public static boolean isEncoded(String value)
    {
        return value != null && value.startsWith(PREFIX);
    }

    public static String encode(String value)
    {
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
