package AlbeRix;

class StringUtil {
    /**
     * A Locale built from an empty tag, used so that case mapping does not depend on the default
     * locale.
     */
    private static final java.util.Locale rootLocale = new java.util.Locale("");

    public static boolean isEmpty(String value) {
        return (value == null) || (value.length() <= 0);
    }

    public static boolean equalsNullSafe(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return equalsLocaleIgnoreCase(str1, str2, null);
    }

    public static boolean equalsRootIgnoreCase(String str1, String str2) {
        return equalsLocaleIgnoreCase(str1, str2, rootLocale);
    }

    public static boolean equalsLocaleIgnoreCase(String str1, String str2, java.util.Locale locale) {
        if (str1 == null || str2 == null) {
            // Two nulls are equal; one null is never equal to a string.
            return (str1 == str2);
        }
        // A length mismatch returns false early; this also happens before the locale-aware path.
        if (str1.length() != str2.length()) {
            return false;
        }
        if (locale == null) {
            return str1.equalsIgnoreCase(str2);
        }
        // Compares lowercase first and then uppercase of the lowercase, to catch characters whose
        // case forms are not one-to-one.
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
     * Throws NumberFormatException on null or non-numeric input.
     */
    public static int toInt(String str) {
        return Integer.parseInt(str);
    }

    public static String intToString(int integer) {
        return Integer.toString(integer);
    }

    /**
     * Maps names and digest OIDs, case-insensitively, to one canonical lowercase name. Null and
     * empty map to empty, and anything else throws ConfigException 1099.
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

    public static String padWithZero(String prefix, int number) {
        String numberStr = intToString(number);
        // Pads only single-character results, so 7 gives "07" and 12 stays "12". A negative single
        // digit such as -3 is two characters and is not padded.
        if (numberStr.length() == 1) {
            numberStr = '0' + numberStr;
        }
        return prefix + numberStr;
    }

    public static boolean isAsciiDigit(char c) {
        return ((c >= '0') && (c <= '9'));
    }

    /**
     * An empty string returns true; null throws.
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
     * A first character that is not a letter or underscore gets the replacement character
     * prepended and is kept, so "1a b" gives "_1a_b". Any later character other than a letter,
     * digit, '-', '_' or '.' becomes '_'.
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
        try {
            java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat(format);
            // Strict parsing rejects out-of-range values such as month 13. parse() may still
            // accept trailing text after a valid prefix.
            simpleDateFormat.setLenient(false);
            simpleDateFormat.parse(s);
            return true;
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
     * Always throws rather than returning. I/O failures map to code 1000 and everything else to
     * code 1099.
     */
    public static ConfigException wrapException(Throwable previous) {
        if (previous instanceof java.io.IOException) {
            throw new ConfigException(previous, 1000, previous.getMessage());
        } else {
            throw new ConfigException(previous, 1099, previous.getMessage());
        }
    }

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

    public static String getSystemProperty(String key, String defaultValue) {
        try {
            return System.getProperty(key, defaultValue);
        } catch (SecurityException e) {
            return defaultValue;
        }
    }

    /** A number, or a string that parses as one. */
    public static boolean isNumber(Object value) {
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

    public static long parseHex(String str) {
        return Long.parseLong(str.trim(), 16);
    }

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

    public static String toStackString(Throwable ex) {
        java.io.StringWriter sw = new java.io.StringWriter();
        ex.printStackTrace(new java.io.PrintWriter(sw));
        return sw.toString();
    }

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
}
