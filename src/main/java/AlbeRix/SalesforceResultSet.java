/*
 * Walks a DataResult one row at a time and hands out the current row's values converted to the
 * asked Java type. next advances the source and counts rows, value reads the raw object of the
 * current row by a 0-based index, and every typed getter starts from that object. Numeric getters
 * share decimal, the date and time getters fall back on parseTimestamp, and getObject picks a
 * getter from the column's SQL type when the raw value is text. The fields row, afterLast, closed
 * and lastWasNull are the shared cursor state that every getter checks or sets. close releases the
 * source and, when an ExecutionContext was given, hands it to the statement's connection to
 * finish.
 */
package AlbeRix;

import static AlbeRix.SalesforceDriver.unsupported;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only result set over the DataResult of the exec model. Values are
 * converted to the asked type: text, numbers, booleans and ISO dates and times ("2023-01-15",
 * "2023-01-15T10:00:00.000Z") as Salesforce writes them.
 */
public class SalesforceResultSet implements ResultSet
{
    /**
     * Returned by getStatement; close reaches the connection through it only when a context was
     * given.
     */
    private final SalesforceStatement statement;
    /**
     * The source of rows and values; next moves it forward and value reads from it by a 0-based
     * index.
     */
    private final DataResult result;
    /**
     * Handed to the connection's finish on close; null marks a result with no statement to finish,
     * and then close skips that call.
     */
    private final ExecutionContext context;
    /**
     * Taken from the result once at construction; its length bounds the column indexes, and its
     * entries give the labels, names and SQL types.
     */
    private final ColumnMeta[] columns;
    /**
     * The count of successful calls to next: 0 before the first row, then the 1-based number of
     * the current row. It is not reset when the data runs out, which lets isAfterLast tell an
     * empty result from an exhausted one.
     */
    private int row;
    /**
     * Set once next finds no more rows; from then on next returns false without asking the source,
     * and value refuses to read.
     */
    private boolean afterLast;
    private boolean closed;
    /**
     * Set by each read through value, so wasNull reports on the most recent getter; next does not
     * reset it.
     */
    private boolean lastWasNull;

    /**
     * Calls getColumns at once, so a null result fails here with a NullPointerException rather
     * than at first use.
     */
    SalesforceResultSet(SalesforceStatement statement, DataResult result, ExecutionContext context)
    {
        this.statement = statement;
        this.result = result;
        this.context = context;
        this.columns = result.getColumns();
    }

    /**
     * Run first by most public methods; isClosed, close, unwrap, isWrapperFor and the unsupported
     * methods do without it.
     */
    private void checkOpen() throws SQLException
    {
        if (this.closed)
            throw new SQLException("The result set is closed.");
    }

    @Override
    public boolean next() throws SQLException
    {
        checkOpen();
        // Once exhausted it stays exhausted: the source is not asked again after it has answered
        // no.
        if (this.afterLast)
            return false;
        try
        {
            // row moves only on a true answer, so after three rows it is 3 and stays 3 when the
            // fourth call returns false.
            if (this.result.next())
            {
                this.row++;
                return true;
            }
        }
        catch (Exception e)
        {
            // Any failure of the source, checked or not, becomes an SQLException with the general
            // state HY000 through the driver.
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        // Reached both when the rows run out and, for an empty result, on the very first call,
        // which leaves row at 0.
        this.afterLast = true;
        return false;
    }

    @Override
    public void close() throws SQLException
    {
        // A second close does nothing, so the source is closed and the context finished at most
        // once.
        if (this.closed)
            return;
        // Marked before the source is closed, so even if closing fails the result set counts as
        // closed and a later close returns at once.
        this.closed = true;
        try
        {
            this.result.close();
        }
        catch (Exception e)
        {
            // The converted error is thrown only after the finally block has finished the context.
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        finally
        {
            // the results of the catalog calls have no statement to finish
            if (this.context != null)
                this.statement.getJdbcConnection().finish(this.context);
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // No open check, since it must answer after close too.
        return this.closed;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        // Meaningful only after a getter; before any read it is false.
        checkOpen();
        return this.lastWasNull;
    }

    /** The 1-based index of the column of that label (alias or name, ignoring case). */
    @Override
    public int findColumn(String columnLabel) throws SQLException
    {
        checkOpen();
        // Labels are tried first over all columns, so a column whose alias matches wins over one
        // whose name merely equals the text; among duplicates the first column wins.
        for (int i = 0; i < this.columns.length; i++)
        {
            if (columnLabel.equalsIgnoreCase(SalesforceResultSetMetaData.labelOf(this.columns[i])))
                return i + 1;
        }
        // Names are tried only when no label matched: with a column labelled Total over the name
        // Amount, the text amount finds that column in this second pass.
        for (int i = 0; i < this.columns.length; i++)
        {
            if (columnLabel.equalsIgnoreCase(this.columns[i].getName()))
                return i + 1;
        }
        // State 42S22 marks an unknown column; a null label fails earlier, with a
        // NullPointerException in the loop, whenever there is at least one column.
        throw new SQLException("The column " + columnLabel + " was not found.", "42S22");
    }

    /** The raw value of the column of the current row. */
    private Object value(int columnIndex) throws SQLException
    {
        checkOpen();
        // State 24000: before the first next row is 0, and after the last afterLast is set, so no
        // stale row is ever read.
        if (this.row == 0 || this.afterLast)
            throw new SQLException("The result set is not on a row.", "24000");
        // State 07009 for an index outside 1 to the column count; the source is 0-based, hence the
        // minus one below.
        if (columnIndex < 1 || columnIndex > this.columns.length)
            throw new SQLException("The column index " + columnIndex + " is out of range.", "07009");
        Object value;
        try
        {
            value = this.result.getValue(columnIndex - 1);
        }
        catch (Exception e)
        {
            // A failure reading from the source becomes an SQLException with state HY000.
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        // Recorded before any conversion, so wasNull stays right even when a getter then turns
        // null into 0 or false.
        this.lastWasNull = (value == null);
        return value;
    }

    private static SQLException conversionError(Object value, String type)
    {
        // State 22018 marks a value whose text does not fit the asked type; the value is quoted
        // through its toString.
        return new SQLException("The value \"" + value + "\" cannot be read as " + type + ".", "22018");
    }

    /**
     * Common path of all numeric getters: null stays null, a BigDecimal passes through, a Boolean
     * becomes 1 or 0, and anything else is parsed from its trimmed text, so " 12.50 " gives 12.50
     * and "abc" throws 22018.
     */
    private BigDecimal decimal(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null)
            return null;
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        try
        {
            // Other numbers go through their text too: an Integer 7 gives 7 and a Double 2.5 gives
            // 2.5, while a Double NaN fails to parse and throws.
            return new BigDecimal(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            throw conversionError(value, "a number");
        }
    }

    /** Text as written: dates and times in the ISO form. */
    @Override
    public String getString(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null)
            return null;
        // Timestamps are printed as a UTC instant, for example 2023-01-15T10:00:00Z, instead of
        // Timestamp's own local form.
        if (value instanceof Timestamp)
            return ((Timestamp) value).toInstant().toString();
        // Other java.util.Date values get the same instant form; java.sql.Date and Time are left
        // to their own toString, since their toInstant throws UnsupportedOperationException.
        if (value instanceof java.util.Date && !(value instanceof Date) && !(value instanceof Time))
            return ((java.util.Date) value).toInstant().toString();
        return value.toString();
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        // A null reads as false, and wasNull then reports true.
        if (value == null)
            return false;
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        // Any non-zero number is true: 2 and -0.5 give true, while 0 and 0.0 give false.
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        // Text is trimmed and matched against true and false without regard to case, but digits
        // only as exactly 1 or 0; blank text reads as false, and anything else, such as yes or the
        // text 2, throws 22018.
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1"))
            return true;
        if (s.equalsIgnoreCase("false") || s.equals("0") || s.length() == 0)
            return false;
        throw conversionError(value, "a boolean");
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException
    {
        // Narrowing follows BigDecimal.byteValue: the fraction is dropped and only the low bits
        // are kept, so 300 gives 44 and 1.9 gives 1; null gives 0.
        BigDecimal d = decimal(columnIndex);
        return (d == null) ? 0 : d.byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException
    {
        BigDecimal d = decimal(columnIndex);
        // Same narrowing to 16 bits: 70000 gives 4464 and raises no range error.
        return (d == null) ? 0 : d.shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException
    {
        BigDecimal d = decimal(columnIndex);
        // intValue drops the fraction toward zero and keeps the low 32 bits on overflow, so -2.7
        // gives -2.
        return (d == null) ? 0 : d.intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException
    {
        BigDecimal d = decimal(columnIndex);
        // The same truncation to 64 bits; a null gives 0, which only wasNull tells apart from a
        // real 0.
        return (d == null) ? 0 : d.longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException
    {
        BigDecimal d = decimal(columnIndex);
        // floatValue rounds to the nearest float and gives infinity for a value too large, rather
        // than throwing.
        return (d == null) ? 0 : d.floatValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException
    {
        BigDecimal d = decimal(columnIndex);
        // doubleValue rounds the same way, so a long decimal text may lose its last digits.
        return (d == null) ? 0 : d.doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        // Returns null for a null value and otherwise the exact decimal, with the scale of its
        // text: 12.50 keeps two places.
        return decimal(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null)
            return null;
        // A Timestamp passes through, and any other java.util.Date, java.sql.Date and Time
        // included, is taken at the same millisecond.
        if (value instanceof Timestamp)
            return (Timestamp) value;
        if (value instanceof java.util.Date)
            return new Timestamp(((java.util.Date) value).getTime());
        // Anything else is parsed from its trimmed text; a null from parseTimestamp means no form
        // matched and ends in 22018.
        Timestamp t = parseTimestamp(value.toString().trim());
        if (t == null)
            throw conversionError(value, "a timestamp");
        return t;
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null)
            return null;
        // A java.sql.Date passes through; a Timestamp is not one, so its text goes on to the
        // length test below and then to getTimestamp.
        if (value instanceof Date)
            return (Date) value;
        String s = value.toString().trim();
        // Ten characters are read as a bare date, such as 2023-01-15, with no time zone involved;
        // longer text, such as 2023-01-15T10:00:00.000Z, goes through getTimestamp and keeps its
        // instant.
        if (s.length() == 10)
        {
            try
            {
                return Date.valueOf(java.time.LocalDate.parse(s));
            }
            catch (java.time.DateTimeException e)
            {
                // A ten-character text that is not a valid date, such as 2023-02-30, fails here
                // and is not retried as a timestamp.
                throw conversionError(value, "a date");
            }
        }
        // getTimestamp reads the value from the source again; the Date holds the timestamp's
        // millisecond, time of day included.
        return new Date(getTimestamp(columnIndex).getTime());
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null)
            return null;
        // A Time passes through; any other value, a Timestamp included, is tried as text first.
        if (value instanceof Time)
            return (Time) value;
        String s = value.toString().trim();
        // The trailing Z is cut and the rest is read as local clock time, so 10:00:00.000Z gives
        // 10:00:00 in the JVM's zone, not converted from UTC; Time.valueOf drops any fraction.
        try
        {
            // Salesforce times: 10:00:00.000Z
            return Time.valueOf(java.time.LocalTime.parse(s.endsWith("Z") ? s.substring(0, s.length() - 1) : s));
        }
        catch (java.time.DateTimeException e)
        {
            // Text that is not a bare time, such as a full date and time, falls back to
            // getTimestamp, which throws 22018 if that fails too; the Time then keeps the whole
            // millisecond, date part included.
            return new Time(getTimestamp(columnIndex).getTime());
        }
    }

    /**
     * "2023-01-15T10:00:00.000Z" or with an offset (an instant), "2023-01-15 10:00:00" or
     * "2023-01-15T10:00:00" (local time), "2023-01-15" (its start); null for other text.
     */
    static Timestamp parseTimestamp(String s)
    {
        // The forms are tried from the most to the least specific, and each failure just falls
        // through, so the first form that parses wins.
        try
        {
            return Timestamp.from(java.time.OffsetDateTime.parse(s).toInstant());
        }
        catch (java.time.DateTimeException e)
        {
            // not with an offset
        }
        // With this pattern, 2023-01-15T10:00:00.000+0000 parses as UTC; the fraction is optional,
        // but when present exactly three digits are read.
        try
        {
            // Salesforce writes +0000 offsets without a colon
            return Timestamp.from(java.time.OffsetDateTime.parse(s,
                java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]Z")).toInstant());
        }
        catch (java.time.DateTimeException e)
        {
            // not with such an offset
        }
        try
        {
            // A space between date and time becomes T, so 2023-01-15 10:00:00 reads as ten o'clock
            // in the JVM's default time zone.
            return Timestamp.valueOf(java.time.LocalDateTime.parse(s.replace(' ', 'T')));
        }
        catch (java.time.DateTimeException e)
        {
            // not a local date and time
        }
        try
        {
            // Last form: a bare date at local midnight; anything else ends in null, which the
            // callers turn into an error.
            return Timestamp.valueOf(java.time.LocalDate.parse(s).atStartOfDay());
        }
        catch (java.time.DateTimeException e)
        {
            return null;
        }
    }

    /** The value as the Java type of its column's SQL type. */
    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        // Only text is converted; values the source has already typed, such as numbers, booleans
        // and dates, come back as they are, whatever the column type says.
        if (value == null || !(value instanceof String))
            return value;
        // The column's SQL type picks a getter, which reads the value again; a text type or any
        // type not listed returns the string itself.
        switch (this.columns[columnIndex - 1].getType())
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.valueOf(getBoolean(columnIndex));
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                // TINYINT and SMALLINT are widened to Integer, not Byte or Short, and text such as
                // 3.7 gives 3, because getInt truncates.
                return Integer.valueOf(getInt(columnIndex));
            case Types.BIGINT:
                return Long.valueOf(getLong(columnIndex));
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                // REAL and FLOAT give a Double as well, not a Float.
                return Double.valueOf(getDouble(columnIndex));
            case Types.NUMERIC:
            case Types.DECIMAL:
                return getBigDecimal(columnIndex);
            case Types.DATE:
                return getDate(columnIndex);
            case Types.TIME:
                return getTime(columnIndex);
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                // Both timestamp types give a Timestamp; any offset in the text has been used to
                // find the instant.
                return getTimestamp(columnIndex);
            default:
                return value;
        }
    }

    @Override
    public String getString(String columnLabel) throws SQLException
    {
        // Each label getter resolves the label with findColumn first, so an unknown label throws
        // 42S22 before any value is read, and a closed set fails in findColumn's check.
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException
    {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException
    {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException
    {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException
    {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException
    {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException
    {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException
    {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException
    {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException
    {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException
    {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        // A new metadata object on each call, built from this result set's columns.
        return new SalesforceResultSetMetaData(this.columns);
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        checkOpen();
        return this.statement;
    }

    /** The 1-based number of the current row; 0 before the first and after the last. */
    @Override
    public int getRow() throws SQLException
    {
        checkOpen();
        // Zero once afterLast is set, even though row still holds the count of rows read.
        return this.afterLast ? 0 : this.row;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        checkOpen();
        // True from creation until next is first called; once an empty result's first next returns
        // false, it turns false.
        return this.row == 0 && !this.afterLast;
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        checkOpen();
        // Needs at least one row read: an exhausted empty result reports false here, and a result
        // with rows reports true once next has returned false.
        return this.afterLast && this.row > 0;
    }

    @Override
    public int getType() throws SQLException
    {
        checkOpen();
        // Fixed answers that match the single forward movement of next and the read-only getters.
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        checkOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkOpen();
        return ResultSet.FETCH_FORWARD;
    }

    /** No warnings are kept: problems are thrown. */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        // Nothing is kept to clear, but a closed set still throws.
        checkOpen();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Left to the driver's shared helper.
        return SalesforceDriver.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True for this class and for any interface it implements, ResultSet and its
        // super-interfaces included; it answers after close too.
        return iface.isInstance(this);
    }

    // not supported by the driver (updates, scrolling, streams and LOBs)
    @Override
    public boolean absolute(int row) throws SQLException { throw unsupported("absolute"); }
    /**
     * Each method here throws what the driver's unsupported helper builds from the method's name,
     * with no open check, so a closed set gets the same error.
     */
    @Override
    public void afterLast() throws SQLException { throw unsupported("afterLast"); }
    @Override
    public void beforeFirst() throws SQLException { throw unsupported("beforeFirst"); }
    @Override
    public void cancelRowUpdates() throws SQLException { throw unsupported("cancelRowUpdates"); }
    @Override
    public void deleteRow() throws SQLException { throw unsupported("deleteRow"); }
    @Override
    public boolean first() throws SQLException { throw unsupported("first"); }
    @Override
    public Array getArray(String columnLabel) throws SQLException { throw unsupported("getArray"); }
    @Override
    public Array getArray(int columnIndex) throws SQLException { throw unsupported("getArray"); }
    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException { throw unsupported("getAsciiStream"); }
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported("getAsciiStream"); }
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw unsupported("getBigDecimal"); }
    /**
     * The scaled getBigDecimal is refused; the plain one returns the value with its own scale.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw unsupported("getBigDecimal"); }
    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException { throw unsupported("getBinaryStream"); }
    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException { throw unsupported("getBinaryStream"); }
    @Override
    public Blob getBlob(String columnLabel) throws SQLException { throw unsupported("getBlob"); }
    @Override
    public Blob getBlob(int columnIndex) throws SQLException { throw unsupported("getBlob"); }
    @Override
    public byte[] getBytes(String columnLabel) throws SQLException { throw unsupported("getBytes"); }
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException { throw unsupported("getBytes"); }
    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException { throw unsupported("getCharacterStream"); }
    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported("getCharacterStream"); }
    @Override
    public Clob getClob(String columnLabel) throws SQLException { throw unsupported("getClob"); }
    @Override
    public Clob getClob(int columnIndex) throws SQLException { throw unsupported("getClob"); }
    @Override
    public String getCursorName() throws SQLException { throw unsupported("getCursorName"); }
    @Override
    public Date getDate(String columnLabel, Calendar calendar) throws SQLException { throw unsupported("getDate"); }
    /**
     * The Calendar forms are refused; the plain date and time getters read local forms in the
     * JVM's default zone.
     */
    @Override
    public Date getDate(int columnIndex, Calendar calendar) throws SQLException { throw unsupported("getDate"); }
    /**
     * Fetch size and holdability are not reported, unlike the fixed type, concurrency and fetch
     * direction above.
     */
    @Override
    public int getFetchSize() throws SQLException { throw unsupported("getFetchSize"); }
    @Override
    public int getHoldability() throws SQLException { throw unsupported("getHoldability"); }
    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException { throw unsupported("getNCharacterStream"); }
    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported("getNCharacterStream"); }
    @Override
    public NClob getNClob(String columnLabel) throws SQLException { throw unsupported("getNClob"); }
    @Override
    public NClob getNClob(int columnIndex) throws SQLException { throw unsupported("getNClob"); }
    @Override
    public String getNString(String columnLabel) throws SQLException { throw unsupported("getNString"); }
    @Override
    public String getNString(int columnIndex) throws SQLException { throw unsupported("getNString"); }
    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw unsupported("getObject"); }
    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw unsupported("getObject"); }
    /**
     * The typed and mapped getObject forms are refused; only the plain getObject chooses a Java
     * type, and it does so from the column's SQL type.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw unsupported("getObject"); }
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported("getObject"); }
    @Override
    public Ref getRef(String columnLabel) throws SQLException { throw unsupported("getRef"); }
    @Override
    public Ref getRef(int columnIndex) throws SQLException { throw unsupported("getRef"); }
    @Override
    public RowId getRowId(String columnLabel) throws SQLException { throw unsupported("getRowId"); }
    @Override
    public RowId getRowId(int columnIndex) throws SQLException { throw unsupported("getRowId"); }
    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException { throw unsupported("getSQLXML"); }
    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported("getSQLXML"); }
    @Override
    public Time getTime(String columnLabel, Calendar calendar) throws SQLException { throw unsupported("getTime"); }
    @Override
    public Time getTime(int columnIndex, Calendar calendar) throws SQLException { throw unsupported("getTime"); }
    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException { throw unsupported("getTimestamp"); }
    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException { throw unsupported("getTimestamp"); }
    @Override
    public URL getURL(String columnLabel) throws SQLException { throw unsupported("getURL"); }
    @Override
    public URL getURL(int columnIndex) throws SQLException { throw unsupported("getURL"); }
    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported("getUnicodeStream"); }
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported("getUnicodeStream"); }
    @Override
    public void insertRow() throws SQLException { throw unsupported("insertRow"); }
    @Override
    public boolean isFirst() throws SQLException { throw unsupported("isFirst"); }
    /**
     * isFirst and isLast are refused, while getRow and the before-first and after-last checks are
     * answered from the cursor fields.
     */
    @Override
    public boolean isLast() throws SQLException { throw unsupported("isLast"); }
    @Override
    public boolean last() throws SQLException { throw unsupported("last"); }
    @Override
    public void moveToCurrentRow() throws SQLException { throw unsupported("moveToCurrentRow"); }
    @Override
    public void moveToInsertRow() throws SQLException { throw unsupported("moveToInsertRow"); }
    @Override
    public boolean previous() throws SQLException { throw unsupported("previous"); }
    @Override
    public void refreshRow() throws SQLException { throw unsupported("refreshRow"); }
    @Override
    public boolean relative(int rows) throws SQLException { throw unsupported("relative"); }
    @Override
    public boolean rowDeleted() throws SQLException { throw unsupported("rowDeleted"); }
    @Override
    public boolean rowInserted() throws SQLException { throw unsupported("rowInserted"); }
    @Override
    public boolean rowUpdated() throws SQLException { throw unsupported("rowUpdated"); }
    /**
     * The fetch direction can be read but not set.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException { throw unsupported("setFetchDirection"); }
    @Override
    public void setFetchSize(int rows) throws SQLException { throw unsupported("setFetchSize"); }
    @Override
    public void updateArray(String columnLabel, Array array) throws SQLException { throw unsupported("updateArray"); }
    /**
     * The update methods below are all refused, in keeping with the CONCUR_READ_ONLY reported by
     * getConcurrency.
     */
    @Override
    public void updateArray(int columnIndex, Array array) throws SQLException { throw unsupported("updateArray"); }
    @Override
    public void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override
    public void updateAsciiStream(String columnLabel, InputStream inputStream, int length) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override
    public void updateAsciiStream(String columnLabel, InputStream inputStream, long length) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override
    public void updateAsciiStream(int columnIndex, InputStream inputStream) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override
    public void updateAsciiStream(int columnIndex, InputStream inputStream, int length) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override
    public void updateAsciiStream(int columnIndex, InputStream inputStream, long length) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal bigDecimal) throws SQLException { throw unsupported("updateBigDecimal"); }
    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal bigDecimal) throws SQLException { throw unsupported("updateBigDecimal"); }
    @Override
    public void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override
    public void updateBinaryStream(String columnLabel, InputStream inputStream, int length) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override
    public void updateBinaryStream(String columnLabel, InputStream inputStream, long length) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override
    public void updateBinaryStream(int columnIndex, InputStream inputStream) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override
    public void updateBinaryStream(int columnIndex, InputStream inputStream, int length) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override
    public void updateBinaryStream(int columnIndex, InputStream inputStream, long length) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override
    public void updateBlob(String columnLabel, Blob blob) throws SQLException { throw unsupported("updateBlob"); }
    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw unsupported("updateBlob"); }
    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw unsupported("updateBlob"); }
    @Override
    public void updateBlob(int columnIndex, Blob blob) throws SQLException { throw unsupported("updateBlob"); }
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw unsupported("updateBlob"); }
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw unsupported("updateBlob"); }
    @Override
    public void updateBoolean(String columnLabel, boolean flag) throws SQLException { throw unsupported("updateBoolean"); }
    @Override
    public void updateBoolean(int columnIndex, boolean flag) throws SQLException { throw unsupported("updateBoolean"); }
    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported("updateByte"); }
    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported("updateByte"); }
    @Override
    public void updateBytes(String columnLabel, byte[] values) throws SQLException { throw unsupported("updateBytes"); }
    @Override
    public void updateBytes(int columnIndex, byte[] values) throws SQLException { throw unsupported("updateBytes"); }
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override
    public void updateClob(String columnLabel, Clob clob) throws SQLException { throw unsupported("updateClob"); }
    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException { throw unsupported("updateClob"); }
    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported("updateClob"); }
    @Override
    public void updateClob(int columnIndex, Clob clob) throws SQLException { throw unsupported("updateClob"); }
    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException { throw unsupported("updateClob"); }
    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported("updateClob"); }
    @Override
    public void updateDate(String columnLabel, Date date) throws SQLException { throw unsupported("updateDate"); }
    @Override
    public void updateDate(int columnIndex, Date date) throws SQLException { throw unsupported("updateDate"); }
    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported("updateDouble"); }
    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported("updateDouble"); }
    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported("updateFloat"); }
    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported("updateFloat"); }
    @Override
    public void updateInt(String columnLabel, int value) throws SQLException { throw unsupported("updateInt"); }
    @Override
    public void updateInt(int columnIndex, int value) throws SQLException { throw unsupported("updateInt"); }
    @Override
    public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported("updateLong"); }
    @Override
    public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported("updateLong"); }
    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw unsupported("updateNClob"); }
    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw unsupported("updateNClob"); }
    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported("updateNClob"); }
    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw unsupported("updateNClob"); }
    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw unsupported("updateNClob"); }
    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported("updateNClob"); }
    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException { throw unsupported("updateNString"); }
    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException { throw unsupported("updateNString"); }
    @Override
    public void updateNull(String columnLabel) throws SQLException { throw unsupported("updateNull"); }
    @Override
    public void updateNull(int columnIndex) throws SQLException { throw unsupported("updateNull"); }
    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported("updateObject"); }
    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw unsupported("updateObject"); }
    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported("updateObject"); }
    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw unsupported("updateObject"); }
    @Override
    public void updateRef(String columnLabel, Ref ref) throws SQLException { throw unsupported("updateRef"); }
    @Override
    public void updateRef(int columnIndex, Ref ref) throws SQLException { throw unsupported("updateRef"); }
    /**
     * No changed row can exist to write, since every update method throws.
     */
    @Override
    public void updateRow() throws SQLException { throw unsupported("updateRow"); }
    @Override
    public void updateRowId(String columnLabel, RowId rowId) throws SQLException { throw unsupported("updateRowId"); }
    @Override
    public void updateRowId(int columnIndex, RowId rowId) throws SQLException { throw unsupported("updateRowId"); }
    @Override
    public void updateSQLXML(String columnLabel, SQLXML sQLXML) throws SQLException { throw unsupported("updateSQLXML"); }
    @Override
    public void updateSQLXML(int columnIndex, SQLXML sQLXML) throws SQLException { throw unsupported("updateSQLXML"); }
    @Override
    public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported("updateShort"); }
    @Override
    public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported("updateShort"); }
    @Override
    public void updateString(String columnLabel, String x) throws SQLException { throw unsupported("updateString"); }
    @Override
    public void updateString(int columnIndex, String x) throws SQLException { throw unsupported("updateString"); }
    @Override
    public void updateTime(String columnLabel, Time time) throws SQLException { throw unsupported("updateTime"); }
    @Override
    public void updateTime(int columnIndex, Time time) throws SQLException { throw unsupported("updateTime"); }
    @Override
    public void updateTimestamp(String columnLabel, Timestamp timestamp) throws SQLException { throw unsupported("updateTimestamp"); }
    /**
     * The last refused update; the whole update family fails the same way, whether a column is
     * named by index or by label.
     */
    @Override
    public void updateTimestamp(int columnIndex, Timestamp timestamp) throws SQLException { throw unsupported("updateTimestamp"); }
}
