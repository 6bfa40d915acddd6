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
}
