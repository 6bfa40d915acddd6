package AlbeRix;

/** Escaping of quoted tokens. */
public class QuoteUtils
{
    /** Backslash-escapes the backslash and the two quote characters in the value. */
    public static String escape(String value, String open, String close)
    {
        // open and close are joined into one set of characters to escape.
        return StringUtil.escapeChars(value, open + close, true);
    }
}
