package AlbeRix;

/** Number parsing helpers. */
final class NumberUtil {

    private NumberUtil() {
    }

    /** Parses ASCII decimal digits; NumberFormatException for anything else. */
    static int parseLength(byte[] digits) {
        // A leading sign is accepted; values beyond the int range throw NumberFormatException.
        return Integer.parseInt(new String(digits, java.nio.charset.StandardCharsets.US_ASCII));
    }
}
