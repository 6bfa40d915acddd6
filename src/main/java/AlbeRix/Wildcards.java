package AlbeRix;

/**
 * Matching of text against patterns where * stands for any run of characters and ? for one
 * character; a backslash takes the next character literally. Case is ignored.
 */
public final class Wildcards {
    private Wildcards() {
    }

    public static boolean matches(String value, String pattern) {
        // A null value or pattern never matches.
        if (value == null || pattern == null)
            return false;
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A trailing backslash with nothing after it is matched as a literal backslash.
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        // The whole value must match. DOTALL lets * and ? cross line breaks. For example "a*.txt"
        // matches "A1.TXT" but not "a1.txt.bak".
        return java.util.regex.Pattern.compile(regex.toString(),
                java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE | java.util.regex.Pattern.DOTALL)
                .matcher(value).matches();
    }
}
