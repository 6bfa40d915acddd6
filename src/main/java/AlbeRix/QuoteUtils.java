package AlbeRix;

/** Escaping of quoted tokens. */
public class QuoteUtils
{
    /** Backslash-escapes the backslash and the two quote characters in the value. */
    public static String escape(String value, String open, String close)
    {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++)
        {
            String c = value.substring(i, i + 1);
            if (c.equals("\\") || c.equals(open) || c.equals(close))
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }
}
