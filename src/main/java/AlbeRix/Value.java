/*
 * Holds a literal of the SQL tree as a kind plus its text, and optionally the Java data,
 * java.sql.Types code and locale it was built from. Getters prefer the stored data and otherwise
 * read the text by kind, so a value made from text and one made from Java data answer the same
 * calls. derive and withType return new values rather than changing this one, since type and text
 * are final.
 */
package AlbeRix;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Locale;

/** A typed literal value of the SQL tree: its kind and its text. */
public class Value extends Database
{
    private final ValueType type;
    private final String text;

    public Value(ValueType type, String text)
    {
        // A null kind is stored as NULL, so getType never returns null.
        this.type = (type == null) ? ValueType.NULL : type;
        this.text = text;
    }

    public ValueType getType()
    {
        return this.type;
    }

    public String asString()
    {
        return this.text;
    }

    /**
     * data stays null and sqlType stays 0 unless the Java-data constructor or derive sets them;
     * getData and getSqlType then fall back to the text and the kind.
     */
    private Object data;
    private Locale locale;
    private int sqlType;

    public Value(ValueType type, String text, Locale locale)
    {
        this(type, text);
        this.locale = locale;
    }

    /** A value from Java data of a java.sql.Types type; the kind follows the type. */
    public Value(int sqlType, Object data, Locale locale)
    {
        // The kind and text are worked out from the data before it is stored: an Integer 5 with
        // Types.INTEGER gives NUMBER with text 5.
        this(kindOf(sqlType, data), textOf(data));
        this.data = data;
        this.sqlType = sqlType;
        this.locale = locale;
    }

    public static Value nullValue()
    {
        return new Value(ValueType.NULL, null);
    }

    private static ValueType kindOf(int sqlType, Object data)
    {
        // Null data makes a NULL value whatever the type code; codes not listed, such as
        // Types.VARCHAR, give STRING.
        if (data == null)
            return ValueType.NULL;
        switch (sqlType)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return ValueType.BOOLEAN;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return ValueType.NUMBER;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return ValueType.DATETIME;
            default:
                return ValueType.STRING;
        }
    }

    private static String textOf(Object data)
    {
        if (data == null)
            return null;
        // toPlainString avoids exponent form, so a BigDecimal of 1E+3 is written as 1000.
        if (data instanceof BigDecimal)
            return ((BigDecimal)data).toPlainString();
        return data.toString();
    }

    public ValueType getKind()
    {
        return this.type;
    }

    public ValueType getValueType()
    {
        return this.type;
    }

    /** The java.sql.Types type of the value. */
    public int getSqlType()
    {
        // 0 means no code was given (it is also the value of Types.NULL), and the code is then
        // chosen by kind: a NUMBER literal reports Types.DECIMAL.
        if (this.sqlType != 0)
            return this.sqlType;
        switch (this.type)
        {
            case NUMBER: return Types.DECIMAL;
            case STRING: return Types.VARCHAR;
            case BOOLEAN: return Types.BOOLEAN;
            case DATETIME: return Types.TIMESTAMP;
            default: return Types.NULL;
        }
    }

    /** The Java data: as given, else the text read by kind (BigDecimal, Boolean, String). */
    public Object getData()
    {
        // Given data wins; with neither data nor text the result is null.
        if (this.data != null || this.text == null)
            return this.data;
        if (this.type == ValueType.NUMBER)
        {
            try
            {
                return new BigDecimal(this.text.trim());
            }
            catch (NumberFormatException e)
            {
                // Text that is not a number, such as abc in a NUMBER value, comes back as the
                // String itself.
                return this.text;
            }
        }
        // Boolean text is read through getBoolean with false as the default, so the text yes gives
        // FALSE.
        if (this.type == ValueType.BOOLEAN)
            return Boolean.valueOf(getBoolean(false));
        return this.text;
    }

    public String asString(String dflt)
    {
        return (this.text == null) ? dflt : this.text;
    }

    /** The literal text; it does not depend on the locale. */
    public String asString(String dflt, Locale locale)
    {
        return asString(dflt);
    }

    public String getString(String dflt)
    {
        return asString(dflt);
    }

    /** The text of the value; a date-time is written with fmt when one is given. */
    public String format(String fmt, Locale locale)
    {
        if (this.type == ValueType.NULL)
            return "";
        // Only a date-time with a non-empty pattern is reformatted; text that DateParser cannot
        // read falls through to the literal text.
        if (this.type == ValueType.DATETIME && fmt != null && fmt.length() > 0)
        {
            DateParser d = toDate(null);
            if (d != null)
                return d.format(fmt);
        }
        return asString("", locale);
    }

    public int getInt(int dflt)
    {
        Object d = getData();
        if (d instanceof Number)
            return ((Number)d).intValue();
        // Numeric data is truncated (12.7 gives 12); other data is parsed as decimal text, so null
        // or Boolean data becomes the text null or true, fails and returns dflt.
        try
        {
            return new BigDecimal(String.valueOf(d).trim()).intValue();
        }
        catch (NumberFormatException e)
        {
            return dflt;
        }
    }

    public double getDouble(double dflt)
    {
        Object d = getData();
        if (d instanceof Number)
            return ((Number)d).doubleValue();
        try
        {
            return Double.parseDouble(String.valueOf(d).trim());
        }
        catch (NumberFormatException e)
        {
            return dflt;
        }
    }

    public boolean toBoolean(boolean dflt)
    {
        return getBoolean(dflt);
    }

    public double asDouble(double dflt)
    {
        return getDouble(dflt);
    }

    public float getFloat(float dflt)
    {
        return (float)getDouble(dflt);
    }

    public boolean getBoolean(boolean dflt)
    {
        // Stored data is checked before the text, and a Number is tested by intValue, so 0.5
        // counts as false; text other than true, false, 1 or 0 (case ignored for the words) gives
        // dflt.
        if (this.data instanceof Boolean)
            return ((Boolean)this.data).booleanValue();
        if (this.data instanceof Number)
            return ((Number)this.data).intValue() != 0;
        if (this.text == null)
            return dflt;
        String t = this.text.trim();
        if (t.equalsIgnoreCase("true") || t.equals("1"))
            return true;
        if (t.equalsIgnoreCase("false") || t.equals("0"))
            return false;
        return dflt;
    }

    private DateParser toDate(DateParser dflt)
    {
        if (this.data instanceof DateParser)
            return (DateParser)this.data;
        if (this.text == null)
            return dflt;
        // Text that DateParser rejects with a runtime exception gives dflt instead of failing.
        try
        {
            return DateParser.fromString(this.text);
        }
        catch (RuntimeException e)
        {
            return dflt;
        }
    }

    /** The value as a date-time (dflt when it is not one; null when both are missing). */
    public LocalDateTime getDateTime(DateParser dflt)
    {
        DateParser d = toDate(dflt);
        if (d == null)
            return null;
        // Milliseconds are scaled to nanoseconds: 250 ms becomes 250000000.
        return LocalDateTime.of(d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(),
            d.getSecond(), d.getMillisecond() * 1000000);
    }

    /** A copy of this value; with text given, the copy holds that text instead. */
    public Value derive(String newText)
    {
        Value v = new Value(this.type, (newText == null) ? this.text : newText, this.locale);
        // A new text drops the Java data so that getData reads the new text; without one the copy
        // keeps the data. The Types code is kept either way.
        v.data = (newText == null) ? this.data : null;
        v.sqlType = this.sqlType;
        return v;
    }

    /** The same text as a value of another kind. */
    public Value withType(ValueType newType)
    {
        // The Java data and Types code are not carried over, so getData and getSqlType follow the
        // new kind.
        return new Value(newType, this.text, this.locale);
    }

    /** A literal evaluates to itself. */
    public Value evaluate()
    {
        return this;
    }

    @Override
    public Value getValue()
    {
        return this;
    }

    @Override
    public boolean isLiteral()
    {
        return true;
    }

    @Override
    public boolean canEvaluate()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return this.text;
    }
}
