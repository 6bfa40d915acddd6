/*
 * Turns function arguments into Java values. Each as/to method first unwraps a Value to its text
 * (a NULL Value to null), returns the default on null, takes Numbers and Booleans directly and
 * parses anything else as trimmed text, so bad text surfaces as NumberFormatException or a
 * DateParser failure. convert instead maps a text by its java.sql.Types code.
 */
package AlbeRix;

import java.sql.Types;

/**
 * Converts function arguments. null and a NULL Value give the default; Strings are parsed and a
 * text that cannot be parsed throws; dates are copied, so callers may change the result.
 */
public class ValueConverter
{
    private SessionSettings settings;

    public ValueConverter()
    {
    }

    public ValueConverter(SessionSettings settings)
    {
        this.settings = settings;
    }

    /** Locale of the session; the default locale without one. */
    public java.util.Locale getLocale()
    {
        // Without session settings the JVM default locale is used.
        return (this.settings == null) ? java.util.Locale.getDefault() : this.settings.getConfig().getLocale();
    }

    /** The Java value of a text for a java.sql.Types code; numbers are read in US form. */
    public Object convert(String value, int sqlType, int scale)
    {
        // Numeric texts are trimmed and parsed by Java's own parsers, which ignore locale;
        // unparsable text throws NumberFormatException.
        if (value == null)
            return null;
        switch (sqlType)
        {
            case Types.TINYINT: case Types.INTEGER: case Types.SMALLINT:
                return Integer.valueOf(value.trim());
            case Types.BIGINT:
                return Long.valueOf(value.trim());
            case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
                return Double.valueOf(value.trim());
            case Types.NUMERIC: case Types.DECIMAL:
                java.math.BigDecimal d = new java.math.BigDecimal(value.trim());
                // A non-negative scale rounds half up, so 2.345 with scale 2 gives 2.35; a
                // negative scale keeps the number as parsed.
                return (scale >= 0) ? d.setScale(scale, java.math.RoundingMode.HALF_UP) : d;
            case Types.BIT: case Types.BOOLEAN:
                // Booleans go through asBoolean, so 1 and 2 are true and text such as yes throws.
                return Boolean.valueOf(asBoolean(value, false));
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                return DateParser.fromString(value);
            default:
                // Other codes, such as Types.VARCHAR, return the text unchanged.
                return value;
        }
    }

    public java.math.BigDecimal asDecimal(Object value, java.math.BigDecimal def)
    {
        Object o = unwrap(value);
        if (o == null)
            return def;
        if (o instanceof java.math.BigDecimal)
            return (java.math.BigDecimal)o;
        if (o instanceof Boolean)
            return ((Boolean)o).booleanValue() ? java.math.BigDecimal.ONE : java.math.BigDecimal.ZERO;
        // Other objects go through toString, so a Double 0.1 gives the decimal 0.1 rather than its
        // binary expansion.
        return new java.math.BigDecimal(o.toString().trim());
    }

    /** The plain Java value: a Value gives its text, a NULL Value gives null. */
    private static Object unwrap(Object value)
    {
        // A Value whose kind is not NULL but whose text is null also unwraps to null; a NUMBER
        // Value becomes its text and is parsed by the caller.
        if (value instanceof Value)
            return (((Value)value).getType() == ValueType.NULL) ? null : ((Value)value).asString();
        return value;
    }

    public DateParser toDate(Object value, DateParser def)
    {
        Object o = unwrap(value);
        if (o == null)
            return def;
        // The DateParser is copied so that a caller changing the result leaves the argument alone.
        if (o instanceof DateParser)
            return ((DateParser)o).copy();
        if (o instanceof java.util.Date)
        {
            // A java.util.Date is read in the system time zone, and its nanoseconds are cut to
            // milliseconds.
            java.time.LocalDateTime t = java.time.LocalDateTime.ofInstant(((java.util.Date)o).toInstant(), java.time.ZoneId.systemDefault());
            return new DateParser(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1000000);
        }
        return DateParser.fromString(o.toString());
    }

    public double toDouble(Object value, double def)
    {
        Object o = unwrap(value);
        if (o == null)
            return def;
        if (o instanceof Number)
            return ((Number)o).doubleValue();
        if (o instanceof Boolean)
            return ((Boolean)o).booleanValue() ? 1 : 0;
        return Double.parseDouble(o.toString().trim());
    }

    public double toNumber(Object value, float def)
    {
        return toDouble(value, def);
    }

    public int toInt(Object value, int def)
    {
        Object o = unwrap(value);
        if (o == null)
            return def;
        if (o instanceof Number)
            return ((Number)o).intValue();
        if (o instanceof Boolean)
            return ((Boolean)o).booleanValue() ? 1 : 0;
        String s = o.toString().trim();
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            // Text that is not an integer is read as a double and truncated: 3.9 gives 3 and 1e3
            // gives 1000, while text such as abc still throws.
            return (int)Double.parseDouble(s);
        }
    }

    public String toText(Object value, String def)
    {
        Object o = unwrap(value);
        return (o == null) ? def : o.toString();
    }

    public int asInt(Object value, int def)
    {
        return toInt(value, def);
    }

    public double asDouble(Object value, double def)
    {
        return toDouble(value, def);
    }

    public String asString(Object value, String def)
    {
        return toText(value, def);
    }

    public byte asByte(Object value, byte def)
    {
        // The cast keeps only the low bits, so 300 becomes 44 as a byte.
        return (byte)toInt(value, def);
    }

    public short asShort(Object value, short def)
    {
        return (short)toInt(value, def);
    }

    public long asLong(Object value, long def)
    {
        Object o = unwrap(value);
        if (o == null)
            return def;
        if (o instanceof Number)
            return ((Number)o).longValue();
        if (o instanceof Boolean)
            return ((Boolean)o).booleanValue() ? 1L : 0L;
        String s = o.toString().trim();
        try
        {
            return Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            // As in toInt, decimal text is truncated: 2.5 gives 2.
            return (long)Double.parseDouble(s);
        }
    }

    public float asFloat(Object value, float def)
    {
        return (float)toDouble(value, def);
    }

    public DateParser asDate(Object value, DateParser def)
    {
        return toDate(value, def);
    }

    /** Booleans as they are, numbers are true unless 0, text "true"/"false" (any case) or a number. */
    public boolean asBoolean(Object value, boolean def)
    {
        Object o = unwrap(value);
        if (o == null)
            return def;
        if (o instanceof Boolean)
            return ((Boolean)o).booleanValue();
        if (o instanceof Number)
            return ((Number)o).doubleValue() != 0;
        String s = o.toString().trim();
        if (s.equalsIgnoreCase("true"))
            return true;
        if (s.equalsIgnoreCase("false"))
            return false;
        // Unlike Value.getBoolean, any nonzero number is true (0.5 too), and text that is neither
        // word nor number throws NumberFormatException.
        return Double.parseDouble(s) != 0;
    }
}
