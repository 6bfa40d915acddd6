/*
 * Shared text, number, file and thread helpers: case-insensitive comparison, parsing with
 * fallbacks, escaping for quoted literals, XML, JSON and CSV, {n} message formatting, error
 * construction, and copying of name/value rows. Many entry points are thin aliases over a few core
 * methods such as equalsIgnoreCase, coalesce, toBoolean, toInt, describe and copyRow, so a change
 * to a core method reaches every alias. Case conversion uses rootLocale, the only shared state, so
 * results do not depend on the default locale. Most parsers return a supplied default on null or
 * bad input, while toInt(String), parseInt(String), parseHex, parseHexLong and parseDouble(String,
 * double) let NumberFormatException through.
 */
package AlbeRix;

class StringUtil {
    private static final java.util.Locale rootLocale = new java.util.Locale("");

    public static boolean isEmpty(String value) {
        return (value == null) || (value.length() <= 0);
    }

    /**
     * Two nulls are equal, a null and a non-null are not, and otherwise the comparison is exact
     * and case-sensitive.
     */
    public static boolean equalsNullSafe(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * With no locale this falls to String.equalsIgnoreCase, comparing character by character; most
     * of the comparison aliases below end here.
     */
    public static boolean equalsIgnoreCase(String str1, String str2) {
        return equalsLocaleIgnoreCase(str1, str2, null);
    }

    public static boolean equalsRootIgnoreCase(String str1, String str2) {
        return equalsLocaleIgnoreCase(str1, str2, rootLocale);
    }

    /**
     * Nulls equal only each other. Strings of different length are unequal before any case
     * mapping, so Straße and STRASSE (6 and 7 characters) never match. With a locale, the lowered
     * forms are compared, then the uppercased lowered forms, and the strings count as equal if
     * either comparison agrees.
     */
    public static boolean equalsLocaleIgnoreCase(String str1, String str2, java.util.Locale locale) {
        if (str1 == null || str2 == null) {
            return (str1 == str2);
        }
        if (str1.length() != str2.length()) {
            return false;
        }
        if (locale == null) {
            return str1.equalsIgnoreCase(str2);
        }
        if (!str1.equals(str2)) {
            String lowerstr1 = str1.toLowerCase(locale);
            String lowerstr2 = str2.toLowerCase(locale);
            if (!lowerstr1.equals(lowerstr2)) {
                String upperstr1 = lowerstr1.toUpperCase(locale);
                String upperstr2 = lowerstr2.toUpperCase(locale);
                if (!upperstr1.equals(upperstr2)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String toLowerRoot(String str) {
        return (str != null) ? str.toLowerCase(rootLocale) : null;
    }

    /**
     * No trimming and no default: " 12", 4.2 or null throws NumberFormatException, unlike
     * toInt(String, int).
     */
    public static int toInt(String str) {
        return Integer.parseInt(str);
    }

    public static String intToString(int integer) {
        return Integer.toString(integer);
    }

    /**
     * Null and empty give an empty name. Each accepted spelling, compared after root-locale
     * lowercasing and including a dotted numeric form, maps to one canonical name: SHA256 becomes
     * sha-256, while SHA-1 becomes sha1 without a hyphen. Anything else throws ConfigException
     * 1099.
     */
    public static String normalizeHashAlgorithm(String algorithm) {
        if (algorithm == null) {
            algorithm = "";
        }
        String name = toLowerRoot(algorithm);
        if (name.equals("")) {
            name = "";
        } else if (name.equals("sha1") || name.equals("sha-1") || name.equals("1.3.14.3.2.26")) {
            name = "sha1";
        } else if (name.equals("md5") || name.equals("1.2.840.113549.2.5")) {
            name = "md5";
        } else if (name.equals("sha-256") || name.equals("sha256") || name.equals("2.16.840.1.101.3.4.2.1")) {
            name = "sha-256";
        } else if (name.equals("sha-384") || name.equals("sha384") || name.equals("2.16.840.1.101.3.4.2.2")){
            name = "sha-384";
        } else if (name.equals("sha-512") || name.equals("sha512") || name.equals("2.16.840.1.101.3.4.2.3")) {
            name = "sha-512";
        } else if (name.equals("sha-224") || name.equals("sha224") || name.equals("2.16.840.1.101.3.4.2.4")) {
            name = "sha-224";
        } else {
            throw new ConfigException(1099, "Unsupported hash algorithm.");
        }
        return name;
    }

    /**
     * Only a single-character number gets a leading zero: ("M", 7) gives M07, ("M", 12) gives M12,
     * and ("M", -5) gives M-5, since -5 already has two characters.
     */
    public static String padWithZero(String prefix, int number) {
        String numberStr = intToString(number);
        if (numberStr.length() == 1) {
            numberStr = '0' + numberStr;
        }
        return prefix + numberStr;
    }

    public static boolean isAsciiDigit(char c) {
        return ((c >= '0') && (c <= '9'));
    }

    /**
     * ASCII digits only, so -1 and 1.5 are false. The empty string is true because the loop never
     * runs, and null throws.
     */
    public static boolean isNumeric(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!isAsciiDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isWhitespace(char c) {
        return java.lang.Character.isWhitespace(c);
    }

    public static String toSnakeCase(String colID) {
        return sanitizeName(colID, '_');
    }

    /**
     * The first character is kept if it is a letter or '_'; otherwise the replacement goes before
     * it and it is kept too, so ("1abc", '_') gives _1abc. Later characters other than letters,
     * digits, '-', '_' and '.' become '_' whatever the replacement is, so "a b" gives a_b. Null or
     * empty gives an empty string.
     */
    public static String sanitizeName(String colID, char replacement) {
        if (isEmpty(colID)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        char c = colID.charAt(0);
        if ((c == '_') || (isLetter(c))) {
            sb.append(c);
        } else {
            sb.append(replacement);
            sb.append(c);
        }
        int len = colID.length();
        for (int i = 1; i < len; i++) {
            c = colID.charAt(i);
            if (isLetter(c) || isDigit(c) || (c == '-') || (c == '_') || (c == '.')) {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    public static boolean isValidDate(String s, String format) {
        // Any error, such as an invalid pattern or null text, is caught here and gives false
        // rather than an exception.
        try {
            java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat(format);
            // Strict parsing rejects out-of-range values such as month 13, and the whole text
            // must be used, so trailing text after a valid prefix is refused.
            simpleDateFormat.setLenient(false);
            java.text.ParsePosition end = new java.text.ParsePosition(0);
            return simpleDateFormat.parse(s, end) != null && end.getIndex() == s.length();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /* Error factories */
    public static ConfigException segmentNotDefinedError(String tag) {
        return new ConfigException(1004, "The segment with tag " + tag + " is not defined in the specified schema.");
    }

    public static ConfigException errorWithMessage(String message){
        return new ConfigException(1010, message);
    }

    public static ConfigException missingElementError(String tag, int position) {
        return new ConfigException(1011, "Segment " + tag + " does not have an element at position " + position);
    }

    public static ConfigException compositeElementError(String tag, int position) {
        return new ConfigException(1020, "Element at position " + position + " in segment " + tag + " is a composite structure.");
    }

    public static ConfigException notCompositeElementError(String tag, int position) {
        // Shares code 1020 with compositeElementError, so only the message tells the two apart;
        // code 1011 likewise covers missing elements, components and field values.
        return new ConfigException(1020, "Element at position " + position + " in segment " + tag + " is not a composite structure.");
    }

    public static ConfigException missingComponentError(String tag, int position) {
        return new ConfigException(1011, "Element " + tag + " does not have a component at position " + position);
    }

    public static ConfigException missingFieldValueError(String segment, String fieldName) {
        return new ConfigException(1011, "Segment " + segment + " does not have a value for field " + fieldName);
    }

    public static boolean fileExists(String filePath) {
        return new java.io.File(filePath).exists();
    }

    public static boolean isLetter(char c) {
        return java.lang.Character.isLetter(c);
    }

    public static boolean isDigit(char c) {
        return java.lang.Character.isDigit(c);
    }

    /**
     * Never returns normally: it throws an unchecked ConfigException carrying the cause and its
     * message, with code 1000 for an IOException and 1099 for anything else.
     */
    public static ConfigException wrapException(Throwable previous) {
        if (previous instanceof java.io.IOException) {
            throw new ConfigException(previous, 1000, previous.getMessage());
        } else {
            throw new ConfigException(previous, 1099, previous.getMessage());
        }
    }

    /**
     * setLength cuts the text, or pads it with '\0' characters when newLength is larger; a
     * negative length throws.
     */
    public static void truncate(StringBuilder sb, int newLength) {
        sb.setLength(newLength);
    }

    /** Case-insensitive comparison in which two nulls are equal. */
    public static boolean matches(String str1, String str2) {
        return equalsIgnoreCase(str1, str2);
    }

    public static boolean namesMatch(String name1, String name2) {
        return equalsIgnoreCase(name1, name2);
    }

    public static boolean keysMatch(String key1, String key2) {
        return equalsIgnoreCase(key1, key2);
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    /**
     * When a security manager forbids reading the property, the default comes back instead of an
     * exception.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            return System.getProperty(key, defaultValue);
        } catch (SecurityException e) {
            return defaultValue;
        }
    }

    /** A number, or a string that parses as one. */
    public static boolean isNumber(Object value) {
        // The text is trimmed, and Double.parseDouble also accepts forms such as NaN, Infinity and
        // 1e3, so those count as numbers.
        if (value instanceof Number) {
            return true;
        }
        if (value == null) {
            return false;
        }
        try {
            Double.parseDouble(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Same acceptance as isNumber: Number instances convert directly, other values parse their
     * trimmed text, and null or unparsable text gives the default.
     */
    public static double toDouble(Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Trims before parsing, so " 42 " gives 42; null, 4.2 or a value outside int range gives the
     * default.
     */
    public static int toInt(String str, int defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Empty input gives the default; other input that is not a number throws NumberFormatException. */
    public static double parseDouble(String str, double defaultValue) {
        if (str == null || str.trim().length() == 0) {
            return defaultValue;
        }
        return Double.parseDouble(str.trim());
    }

    /**
     * Signed parse: ff gives 255, while ffffffffffffffff exceeds long range and throws
     * NumberFormatException.
     */
    public static long parseHex(String str) {
        return Long.parseLong(str.trim(), 16);
    }

    /**
     * Unsigned parse: ffffffffffffffff is accepted and gives -1, the same 64 bits read as signed.
     */
    public static long parseHexLong(String str) {
        return Long.parseUnsignedLong(str.trim(), 16);
    }

    /**
     * A duration in milliseconds: a number with an optional unit ms, s, m, h or d (plain numbers
     * are milliseconds). Empty or unreadable input gives the default.
     */
    public static long parseDuration(String str, long defaultMs) {
        if (str == null) {
            return defaultMs;
        }
        String s = str.trim().toLowerCase(rootLocale);
        long unit = 1;
        // ms must be tested before s, or 10ms would lose only its s and then fail to parse as 10m.
        // Worked: 5m gives 5 × 60000 = 300000; " 2 H " lowers and trims to 2 h, giving 2 × 3600000
        // = 7200000; 1.5h or an empty string fails parseLong and gives the default.
        if (s.endsWith("ms")) {
            s = s.substring(0, s.length() - 2);
        } else if (s.endsWith("s")) {
            unit = 1000L;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("m")) {
            unit = 60000L;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("h")) {
            unit = 3600000L;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("d")) {
            unit = 86400000L;
            s = s.substring(0, s.length() - 1);
        }
        try {
            return Long.parseLong(s.trim()) * unit;
        } catch (NumberFormatException e) {
            return defaultMs;
        }
    }

    /** The message of an error, or its class name when it has none. */
    public static String describe(Throwable ex) {
        return SshException.describe(ex);
    }

    /**
     * The full trace, causes included, as printStackTrace writes it.
     */
    public static String toStackString(Throwable ex) {
        java.io.StringWriter sw = new java.io.StringWriter();
        ex.printStackTrace(new java.io.PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Escapes the five XML special characters, so text in either attribute quote style stays
     * valid. Null stays null here, while escapeXml turns null into an empty string.
     */
    public static String xmlEscape(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** JSON string escaping; with quote the result is wrapped in double quotes. */
    public static String escapeJson(String str, boolean quote) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length() + 16);
        if (quote) {
            sb.append('"');
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        if (quote) {
            sb.append('"');
        }
        return sb.toString();
    }

    /** The message of an error, or its class name when it has none. */
    public static String messageOf(Throwable ex) {
        return describe(ex);
    }

    public static boolean isBlank(String str) {
        // trim removes every character up to U+0020, so text of spaces, tabs or line breaks counts
        // as blank.
        return str == null || str.trim().length() == 0;
    }

    /** Equal ignoring case; two nulls are equal. */
    public static boolean isEqual(String str1, String str2) {
        return equalsIgnoreCase(str1, str2);
    }

    public static boolean matchesObject(String name, String objectName) {
        return equalsIgnoreCase(name, objectName);
    }

    public static String orDefault(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    public static String normalizeCase(String str) {
        return str == null ? null : str.toUpperCase(rootLocale);
    }

    /** true/yes/1 and false/no/0, ignoring case; anything else gives the default. */
    public static boolean toBoolean(String str, boolean defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        // Trimmed and lowered first, so " YES " gives true, while 2 or on gives the default.
        String s = str.trim().toLowerCase(rootLocale);
        if (s.equals("true") || s.equals("yes") || s.equals("1")) {
            return true;
        }
        if (s.equals("false") || s.equals("no") || s.equals("0")) {
            return false;
        }
        return defaultValue;
    }

    /**
     * A Boolean is used as it is. Any other non-null value goes through its text, so Integer 1
     * gives true and Integer 2 gives the default.
     */
    public static boolean toBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return value == null ? defaultValue : toBoolean(String.valueOf(value), defaultValue);
    }

    /**
     * Keys become text through String.valueOf, so a null key becomes "null"; the order is the
     * map's own iteration order.
     */
    public static String[] keysOf(java.util.Map map) {
        String[] keys = new String[map.size()];
        int i = 0;
        for (Object key : map.keySet()) {
            keys[i++] = String.valueOf(key);
        }
        return keys;
    }

    /**
     * Natural order puts capitals first: b, A, a sorts to A, a, b. The case-insensitive sort is
     * stable, so keys equal but for case keep their iteration order.
     */
    public static String[] sortedKeys(java.util.Map map, boolean ignoreCase) {
        String[] keys = keysOf(map);
        if (ignoreCase) {
            java.util.Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
        } else {
            java.util.Arrays.sort(keys);
        }
        return keys;
    }

    public static java.util.Enumeration keyEnumeration(java.util.Map map) {
        return java.util.Collections.enumeration(map.keySet());
    }

    /** Index of a value in an array, ignoring case; -1 when absent. */
    public static int indexOf(String[] array, String value) {
        // equalsIgnoreCase matches a null entry with a null value; a null array gives -1.
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (equalsIgnoreCase(array[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Splits on a literal separator; null for null input. */
    public static String[] split(String str, boolean trim, String separator) {
        // The separator is literal, not a regular expression, and empty pieces are kept. Worked:
        // a,,b gives a, an empty piece and b; a, gives a and an empty piece; an empty string gives
        // one empty piece, while the two-argument split gives an empty array.
        if (str == null) {
            return null;
        }
        java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
        int start = 0;
        int pos;
        while ((pos = str.indexOf(separator, start)) >= 0) {
            parts.add(str.substring(start, pos));
            start = pos + separator.length();
        }
        parts.add(str.substring(start));
        String[] result = parts.toArray(new String[parts.size()]);
        if (trim) {
            for (int i = 0; i < result.length; i++) {
                result[i] = result[i].trim();
            }
        }
        return result;
    }

    /**
     * Null text and an empty or null find return the text unchanged. A null with throws from
     * String.replace, which replaceAll avoids by passing an empty string.
     */
    public static String replace(String str, String find, String with) {
        return (str == null || isEmpty(find)) ? str : str.replace(find, with);
    }

    /** SQL LIKE pattern to a wildcard pattern: % gives *, _ gives ?, other wildcard characters are escaped. */
    public static String convertLikePattern(String likePattern) {
        // Worked: 50%_x* gives 50*?x\*. A backslash in the input is itself escaped, so no LIKE
        // escape character is honoured: a\% gives a\\*.
        if (likePattern == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < likePattern.length(); i++) {
            char c = likePattern.charAt(i);
            if (c == '%') {
                sb.append('*');
            } else if (c == '_') {
                sb.append('?');
            } else {
                if (c == '*' || c == '?' || c == '[' || c == ']' || c == '\\') {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** UTF-8 text of a class-path resource. */
    public static String readResource(String path) throws java.io.IOException {
        // A leading slash makes the path resolve from the class-path root rather than this class's
        // package; the finally block closes the stream even when reading fails.
        java.io.InputStream in = StringUtil.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (in == null) {
            throw new java.io.FileNotFoundException(path);
        }
        try {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Plain {n} substitution: each {n} is replaced by the n-th argument; other text is kept as it is. */
    public static String format(String pattern, Object... args) {
        if (pattern == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 32);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            // Only a '{' with a later '}' is a candidate, and the text between must parse as an
            // int from 0 to args.length - 1. Worked: ("{0}-{1}-{5}", "a", "b") gives a-b-{5}; {}
            // and {x} stay as written; {+1} is substituted, because parseInt accepts the sign; a
            // null argument prints as null.
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            if (close > i + 1) {
                String number = pattern.substring(i + 1, close);
                int n = -1;
                try {
                    n = Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    n = -1;
                }
                if (n >= 0 && args != null && n < args.length) {
                    sb.append(args[n]);
                    i = close + 1;
                    continue;
                }
            }
            // Without a substitution only the '{' is copied and scanning resumes at the next
            // character, so text inside an unused brace pair is still scanned.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    public static String formatMessage(String pattern, String[] args) {
        return format(pattern, (Object[]) args);
    }

    public static String formatArray(String pattern, String[] args) {
        return format(pattern, (Object[]) args);
    }

    public static String getErrorMessage(Throwable ex) {
        return describe(ex);
    }

    public static String errorMessage(Throwable ex) {
        return describe(ex);
    }

    public static String getMessage(Throwable ex) {
        return describe(ex);
    }

    public static boolean isSame(String str1, String str2) {
        return equalsIgnoreCase(str1, str2);
    }

    public static boolean equalsText(String str1, String str2) {
        return equalsIgnoreCase(str1, str2);
    }

    public static boolean textEquals(String str1, String str2) {
        return equalsIgnoreCase(str1, str2);
    }

    public static boolean isSameName(String str1, String str2) {
        return equalsIgnoreCase(str1, str2);
    }

    public static boolean matchesIgnoreCase(String str1, String str2) {
        return equalsIgnoreCase(str1, str2);
    }

    /** The first value when it is not empty, else the second. */
    public static String coalesce(String value, String other) {
        // Empty means null or zero length, so whitespace-only text counts as a value and is
        // returned as it is.
        return isEmpty(value) ? other : value;
    }

    public static String firstNonEmpty(String value, String other) {
        return coalesce(value, other);
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return coalesce(value, defaultValue);
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return coalesce(value, defaultValue);
    }

    public static String ifEmpty(String value, String defaultValue) {
        return coalesce(value, defaultValue);
    }

    public static String qualify(String table, String defaultValue) {
        return coalesce(table, defaultValue);
    }

    public static String trimToNull(String str) {
        if (str == null) {
            return null;
        }
        String s = str.trim();
        return s.length() == 0 ? null : s;
    }

    public static String upper(String str) {
        return str == null ? null : str.toUpperCase(rootLocale);
    }

    public static String toUpperCase(String str) {
        return upper(str);
    }

    public static boolean isTrue(String value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    public static boolean parseBool(String value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    public static boolean parseBoolean(String value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    public static boolean getBoolean(String value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    public static int parseInt(String str) {
        return Integer.parseInt(str.trim());
    }

    public static int parseInt(String str, int defaultValue) {
        return toInt(str, defaultValue);
    }

    public static int parseIntOr(String str, int defaultValue) {
        return toInt(str, defaultValue);
    }

    /**
     * Trims before parsing; null, a decimal or an out-of-range value gives the default.
     */
    public static long parseLong(String str, long defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A number written in the locale's form; the default when it does not parse. */
    public static double parseDouble(String str, double defaultValue, java.util.Locale locale) {
        if (isBlank(str)) {
            return defaultValue;
        }
        try {
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            // A null locale means US. The whole trimmed text must be used, so under US 1,234.5
            // gives 1234.5, while 12abc gives the default.
            Number n = java.text.NumberFormat.getInstance(locale == null ? java.util.Locale.US : locale).parse(str.trim(), pos);
            return (n == null || pos.getIndex() != str.trim().length()) ? defaultValue : n.doubleValue();
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * Blank or malformed text gives the default; BigDecimal accepts exponents, so 1e3 gives 1E+3.
     */
    public static java.math.BigDecimal toBigDecimal(String value, java.math.BigDecimal defaultValue) {
        if (isBlank(value)) {
            return defaultValue;
        }
        try {
            return new java.math.BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * With allowDecimal, values such as 1.5 and 1e3 pass through BigDecimal; otherwise only whole
     * numbers pass, with no size limit, through BigInteger. Blank text gives false.
     */
    public static boolean isNumeric(String str, boolean allowDecimal) {
        if (isBlank(str)) {
            return false;
        }
        try {
            if (allowDecimal) {
                new java.math.BigDecimal(str.trim());
            } else {
                new java.math.BigInteger(str.trim());
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** SOQL number text: plain digits, no grouping, no exponent. */
    public static String formatNumber(double value) {
        // Whole values smaller than 1e15 in size print through long: 3.0 gives 3 and -0.0 gives 0.
        // Others use BigDecimal.valueOf, which goes through Double.toString, so 2.5 gives 2.5 and
        // 1e20 gives 100000000000000000000. NaN and the infinities reach BigDecimal.valueOf and
        // throw NumberFormatException.
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return java.math.BigDecimal.valueOf(value).toPlainString();
    }

    public static String valueOf(int value) {
        return Integer.toString(value);
    }

    public static String toText(int value) {
        return Integer.toString(value);
    }

    public static String toErrorCode(int code) {
        return Integer.toString(code);
    }

    /** Splits on a literal separator; an empty array for null or empty text. */
    public static String[] split(String str, String separator) {
        // Null or empty text gives an empty array here, rather than the one empty piece that the
        // three-argument split gives.
        if (isEmpty(str)) {
            return new String[0];
        }
        return split(str, false, separator);
    }

    public static String[] split(String str, boolean trim, char separator) {
        return split(str, trim, String.valueOf(separator));
    }

    /** The trimmed, non-empty items of a separated list. */
    public static String[] splitList(String str, String separator) {
        // Built on the two-argument split, so null or empty text gives an empty array; " a, ,b "
        // split on "," gives a and b.
        java.util.ArrayList<String> items = new java.util.ArrayList<String>();
        for (String part : split(str, separator)) {
            if (part.trim().length() > 0) {
                items.add(part.trim());
            }
        }
        return items.toArray(new String[items.size()]);
    }

    /** The names without repeats (ignoring case), in their first order. */
    public static String[] distinct(String[] names) {
        // Ignores case and keeps the first spelling: Id, ID, Name gives Id, Name. Each name is
        // checked against every kept one, so the cost grows with the square of the count.
        java.util.ArrayList<String> result = new java.util.ArrayList<String>();
        for (String name : names) {
            if (!listContains(result, name, true)) {
                result.add(name);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * With ignoreCase the test is equalsIgnoreCase, otherwise equalsNullSafe; either way a null
     * entry matches a null value, and a null array gives false.
     */
    public static boolean contains(String[] values, String value, boolean ignoreCase) {
        if (values != null) {
            for (String v : values) {
                if (ignoreCase ? equalsIgnoreCase(v, value) : equalsNullSafe(v, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsValue(String[] values, String value, boolean ignoreCase) {
        return contains(values, value, ignoreCase);
    }

    public static boolean arrayContains(String[] values, String value, boolean ignoreCase) {
        return contains(values, value, ignoreCase);
    }

    public static boolean inArray(String[] values, String value, boolean ignoreCase) {
        return contains(values, value, ignoreCase);
    }

    /**
     * The list is copied to an array for contains; a null list gives false.
     */
    public static boolean listContains(java.util.List<String> list, String value, boolean ignoreCase) {
        return list != null && contains(list.toArray(new String[list.size()]), value, ignoreCase);
    }

    /** Substring test. */
    public static boolean contains(String text, String part, boolean ignoreCase) {
        // A null on either side gives false; when ignoring case, both sides are lowercased in the
        // root locale.
        if (text == null || part == null) {
            return false;
        }
        return ignoreCase ? text.toLowerCase(rootLocale).contains(part.toLowerCase(rootLocale)) : text.contains(part);
    }

    public static boolean containsText(String text, String part, boolean ignoreCase) {
        return contains(text, part, ignoreCase);
    }

    /**
     * The flag is inverted before delegating, because contains takes ignoreCase.
     */
    public static boolean containsToken(String text, String token, boolean caseSensitive) {
        return contains(text, token, !caseSensitive);
    }

    public static boolean endsWith(String str, String suffix, boolean caseSensitive) {
        // A suffix longer than the text is rejected before regionMatches, which ignores case when
        // caseSensitive is false.
        if (str == null || suffix == null || suffix.length() > str.length()) {
            return false;
        }
        return str.regionMatches(!caseSensitive, str.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** Literal replacement of every occurrence; null-safe. */
    public static String replaceAll(String str, String find, String with) {
        return replace(str, find, with == null ? "" : with);
    }

    /** The part of a dotted name before the first dot. */
    public static String tableRoot(String alias) {
        // a.b.c gives a; a name without a dot comes back whole.
        if (alias == null) {
            return null;
        }
        int dot = alias.indexOf('.');
        return dot < 0 ? alias : alias.substring(0, dot);
    }

    /** base, base1, base2 ... : the first that the list does not hold; added to the list when add. */
    public static String uniqueName(java.util.List<String> used, String base, boolean add) {
        // Worked: base col, with used holding col and COL1, tries col, col1 and then col2, and
        // returns col2, since the check ignores case. With add, the list must accept additions.
        String name = base;
        int n = 1;
        while (listContains(used, name, true)) {
            name = base + n++;
        }
        if (add) {
            used.add(name);
        }
        return name;
    }

    public static String escapeXml(String str) {
        return str == null ? "" : xmlEscape(str);
    }

    /** Text of a field name put in XML. */
    public static String escapeName(String name) {
        return escapeXml(name);
    }

    /** A valid XML element name: characters a name cannot hold become '_'. */
    public static String toElementName(String name) {
        // The first character must be a letter or '_', and digits, '-' and '.' are allowed only
        // after it, so "1st name" gives _st_name: the digit is replaced, where sanitizeName would
        // put a character before it. Null or empty gives _.
        if (isEmpty(name)) {
            return "_";
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    /** A LIKE pattern in the wildcard form that Wildcards.matches reads. */
    public static String escape(String likePattern) {
        return convertLikePattern(likePattern);
    }

    /** Each of the given characters in the value gets a backslash before it. */
    public static String escapeChars(String value, String chars, boolean escapeBackslash) {
        // chars must not be null. Worked: ("a'b", "'", true) gives a\'b; a backslash in the value
        // also gets one only when escapeBackslash is set.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (chars.indexOf(c) >= 0 || (escapeBackslash && c == '\\')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String errorValue(String marker) {
        return marker;
    }

    /** A CSV field: quoted (quotes doubled) when forced or when it holds the delimiter, a quote or a line break. */
    public static String escapeCsv(String value, String delimiter, boolean forceQuotes) {
        // Worked with delimiter ",": a,b gives "a,b", and say "hi" gives "say ""hi"""; plain text
        // stays bare unless forceQuotes is set. Null gives an empty field, or "" when quotes are
        // forced. The delimiter must not be null.
        if (value == null) {
            return forceQuotes ? "\"\"" : "";
        }
        boolean quote = forceQuotes || value.contains(delimiter) || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
        return quote ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /** A plain identifier (letters, digits and '_', not starting with a digit) needs no quotes. */
    public static boolean needsQuoting(String identifier) {
        // Character.isLetterOrDigit also accepts non-ASCII letters, so such names need no quotes.
        // Name_1 needs none, while 1col, "my col" and the empty string do.
        if (isEmpty(identifier) || Character.isDigit(identifier.charAt(0))) {
            return true;
        }
        for (int i = 0; i < identifier.length(); i++) {
            char c = identifier.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return true;
            }
        }
        return false;
    }

    /** The text between the quote form's opening and closing characters ("[]" or one quote character). */
    public static String quote(String text, String quoteForm) {
        // Only the closing character is doubled inside the text: ("a]b", "[]") gives [a]]b], and
        // with a single quote character both ends use it. An empty form returns the text unquoted.
        if (isEmpty(quoteForm)) {
            return text;
        }
        String open = quoteForm.substring(0, 1);
        String close = quoteForm.length() > 1 ? quoteForm.substring(1, 2) : open;
        return open + text.replace(close, close + close) + close;
    }

    public static String normalizeName(String name) {
        return name == null ? null : name.trim();
    }

    /** Text of a value; bytes are read as UTF-8. */
    public static String toDisplayString(Object value) {
        // A byte array becomes UTF-8 text rather than the array's identity string.
        if (value instanceof byte[]) {
            return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }

    /**
     * An I/O failure is rethrown as AuthException code 500, carrying the error's description and
     * the cause.
     */
    public static byte[] readAll(java.io.InputStream in) throws AuthException {
        try {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new AuthException("500", describe(e), e);
        }
    }

    public static String toBase64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static String encodeBase64(byte[] data) {
        return toBase64(data);
    }

    /**
     * The MIME decoder skips characters outside the base64 alphabet, such as line breaks, so only
     * malformed input that it still detects throws, and this becomes AuthException code 500.
     */
    public static void checkBase64(String value) throws AuthException {
        try {
            java.util.Base64.getMimeDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw new AuthException("500", "The value is not valid base64: " + e.getMessage(), e);
        }
    }

    /** The value names an existing file. */
    public static boolean isFilePath(String value) {
        try {
            // Only a regular file counts, not a directory; a path of 4096 characters or more, or a
            // runtime error from the file system, gives false.
            return !isEmpty(value) && value.length() < 4096 && new java.io.File(value).isFile();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static String tempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    public static String joinPath(String dir, String name) {
        return new java.io.File(dir, name).getPath();
    }

    public static String randomId() {
        // 32 hex characters: a random UUID without its hyphens.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    public static void createDirectory(String path) {
        new java.io.File(path).mkdirs();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new java.io.File(path).delete();
        }
    }

    public static void deleteDirectory(String path) {
        // Children are deleted depth-first because File.delete only removes empty directories.
        // listFiles gives null for a plain file or a missing path, and then only the final delete
        // runs, so a plain file at the path is also removed.
        if (path == null) {
            return;
        }
        java.io.File dir = new java.io.File(path);
        java.io.File[] children = dir.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    /** Waits on the lock for the given time; an interrupt ends the wait early (and is kept) when interruptible. */
    public static void sleep(Object lock, int ms, boolean interruptible) {
        // A deadline is kept because wait can return early on a notify or a spurious wakeup, and
        // the loop waits again for the time left. An ms of zero or less returns at once.
        long end = System.currentTimeMillis() + ms;
        synchronized (lock) {
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // When not interruptible, the interrupt is absorbed and the wait goes on until
                    // the deadline; otherwise the interrupt status is set again for the caller.
                    if (interruptible) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    public static void pause(Object lock, int ms, boolean interruptible) {
        sleep(lock, ms, interruptible);
    }

    /** Waits on the lock until notified or the time is up. */
    public static void waitOn(Object lock, int ms) {
        // A single wait: a notify ends it early, an ms of 0 waits until notified with no timeout,
        // and a negative ms throws IllegalArgumentException. An interrupt ends the wait and sets
        // the status again for the caller.
        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static java.util.Enumeration keys(java.util.Map map) {
        return keyEnumeration(map);
    }

    public static void addAll(java.util.List<String> list, String[] values) {
        // A null array adds nothing.
        if (values != null) {
            java.util.Collections.addAll(list, values);
        }
    }

    public static void requireNonEmpty(String value, String message) throws AuthException {
        // Null or zero-length text throws AuthException code 500; whitespace-only text passes.
        if (isEmpty(value)) {
            throw new AuthException("500", message);
        }
    }

    public static void requireValue(String value, String message) throws AuthException {
        requireNonEmpty(value, message);
    }

    /** ISO-8601 UTC time text. */
    public static String formatTimestamp(long millis) {
        // Instant.toString prints UTC with a trailing Z and only as many fraction digits as the
        // value needs.
        return java.time.Instant.ofEpochMilli(millis).toString();
    }

    /** Copies every name and its values into the other row; names the other row holds are kept unless overwrite. */
    public static void copyRow(DataRow from, DataRow to, boolean overwrite) {
        // A name with a non-null value in the target is skipped unless overwrite is set. Otherwise
        // every target value for that name is removed first, so the source's values, in order and
        // however many, replace the old ones rather than extend them.
        if (from == null || to == null) {
            return;
        }
        for (String name : from.getNames()) {
            if (to.getValue(name) != null && !overwrite) {
                continue;
            }
            to.remove(name);
            int count = from.getCount(name);
            for (int i = 0; i < count; i++) {
                to.add(name, from.getAt(name, i));
            }
        }
    }

    public static void copySettings(DataRow from, DataRow to, boolean overwrite) {
        copyRow(from, to, overwrite);
    }

    public static void applyParameters(DataRow from, DataRow to, boolean overwrite) {
        copyRow(from, to, overwrite);
    }

    public static void copyFields(DataRow from, DataRow to, boolean overwrite) {
        copyRow(from, to, overwrite);
    }

    /** Name=Value;... pairs (values may be in double quotes) into the row. */
    public static void parseProperties(String connStr, DataRow into, boolean overwrite) {
        // Worked: A=1; B="x;""y"" "; C gives A=1, and B=x;"y" with a trailing space. Quoted values
        // keep semicolons and spaces and read "" as one quote, and text after the closing quote up
        // to the next ';' is dropped. C has no '=', so parsing ends there. The name search runs
        // past ';', so Flag;A=1 yields the single name Flag;A.
        if (connStr == null) {
            return;
        }
        int i = 0;
        int n = connStr.length();
        while (i < n) {
            int eq = connStr.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = connStr.substring(i, eq).trim();
            int j = eq + 1;
            StringBuilder value = new StringBuilder();
            // An unclosed quote reads to the end of the text; an unquoted value runs to the next
            // ';' and is trimmed.
            if (j < n && connStr.charAt(j) == '"') {
                j++;
                while (j < n) {
                    char c = connStr.charAt(j);
                    if (c == '"' && j + 1 < n && connStr.charAt(j + 1) == '"') {
                        value.append('"');
                        j += 2;
                    } else if (c == '"') {
                        j++;
                        break;
                    } else {
                        value.append(c);
                        j++;
                    }
                }
                int semi = connStr.indexOf(';', j);
                i = semi < 0 ? n : semi + 1;
            } else {
                int semi = connStr.indexOf(';', j);
                value.append(connStr.substring(j, semi < 0 ? n : semi).trim());
                i = semi < 0 ? n : semi + 1;
            }
            if (name.length() > 0 && (overwrite || into.getValue(name) == null)) {
                into.set(name, value.toString());
            }
        }
    }

    /** Each column of the table gets an (empty) entry in the row. */
    public static void fillRow(TableInfo table, DataRow row, boolean overwrite) {
        // Columns become names through String.valueOf; each gets an empty value unless it already
        // holds a non-null one and overwrite is false.
        for (Object column : table.getColumns()) {
            String name = String.valueOf(column);
            if (overwrite || row.getValue(name) == null) {
                row.set(name, "");
            }
        }
    }

    /** Puts the settings that read SOAP faults into the row: the paths of fault strings and codes and the codes to retry. */
    public static void configureErrors(DataRow row, String[] faultStringPaths, String[] faultCodePaths,
            String[] faultCodeConstants, String[] retryCodes, String matchMode, String a, String b, String c) {
        // Each list replaces every earlier value of its setting, and a null list leaves that
        // setting removed.
        setAll(row, "faultstringpath", faultStringPaths);
        setAll(row, "faultcodepath", faultCodePaths);
        setAll(row, "faultcodeconstant", faultCodeConstants);
        setAll(row, "retrycode", retryCodes);
        row.set("faultmatchmode", matchMode);
    }

    /**
     * Removing first makes the row hold exactly the given values, in order.
     */
    private static void setAll(DataRow row, String name, String[] values) {
        row.remove(name);
        if (values != null) {
            for (String v : values) {
                row.add(name, v);
            }
        }
    }

    /** Expands the [name] items of a template text; with no script items they give empty text. */
    public static String processText(String text) throws Exception {
        return new TextTemplate(text, null, false).evaluate(new ScriptContext(new java.io.ByteArrayOutputStream()));
    }
}
