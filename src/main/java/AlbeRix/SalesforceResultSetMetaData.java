/*
 * Answers JDBC column-metadata calls from an array of ColumnMeta held in result order. Every
 * per-column method goes through the private column lookup, which turns the 1-based JDBC index
 * into an array slot or throws. Most answers are read straight from ColumnMeta, with a few derived
 * ones: the label falls back to the name, precision falls back to size, a missing table, schema or
 * catalog becomes an empty string, and the Java class name and signedness are chosen from the
 * java.sql.Types code.
 */
package AlbeRix;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** The columns of a result set, from the ColumnMeta of the exec model's result. */
public class SalesforceResultSetMetaData implements ResultSetMetaData
{
    /**
     * Stored as given by the constructor, without a copy; slot 0 is JDBC column 1.
     */
    private final ColumnMeta[] columns;

    SalesforceResultSetMetaData(ColumnMeta[] columns)
    {
        this.columns = columns;
    }

    /** The label of a column: its alias, else its name. */
    static String labelOf(ColumnMeta column)
    {
        String alias = column.getAlias();
        // A null or zero-length alias counts as absent: alias "Total" gives "Total", while no
        // alias on a column named "Amount" gives "Amount".
        return (alias == null || alias.length() == 0) ? column.getName() : alias;
    }

    private ColumnMeta column(int column) throws SQLException
    {
        // Valid indexes run from 1 to the column count. With three columns, 0 and 4 throw with
        // SQLSTATE 07009 (invalid descriptor index), and 3 returns columns[2].
        if (column < 1 || column > this.columns.length)
            throw new SQLException("The column index " + column + " is out of range.", "07009");
        return this.columns[column - 1];
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        return this.columns.length;
    }

    @Override
    public String getColumnName(int column) throws SQLException
    {
        return column(column).getName();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException
    {
        return labelOf(column(column));
    }

    @Override
    public int getColumnType(int column) throws SQLException
    {
        return column(column).getType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException
    {
        try
        {
            // JDBCType.valueOf(int) throws IllegalArgumentException for a code that matches no
            // JDBCType constant, and the catch reports such a code as "OTHER".
            return JDBCType.valueOf(column(column).getType()).getName();
        }
        catch (IllegalArgumentException e)
        {
            return JDBCType.OTHER.getName();
        }
    }

    /** The Java class that getObject returns for the column. */
    @Override
    public String getColumnClassName(int column) throws SQLException
    {
        // Each numeric, boolean and date-time code is mapped to its boxed or java.sql class. Any
        // code not listed here is reported as String.
        switch (column(column).getType())
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class.getName();
            case Types.NUMERIC:
            case Types.DECIMAL:
                return java.math.BigDecimal.class.getName();
            case Types.DATE:
                return java.sql.Date.class.getName();
            case Types.TIME:
                return java.sql.Time.class.getName();
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return java.sql.Timestamp.class.getName();
            default:
                return String.class.getName();
        }
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException
    {
        return column(column).getSize();
    }

    @Override
    public int getPrecision(int column) throws SQLException
    {
        ColumnMeta c = column(column);
        // A precision of zero or less falls back to the display size, so precision 0 with size 18
        // gives 18.
        return (c.getPrecision() > 0) ? c.getPrecision() : c.getSize();
    }

    @Override
    public int getScale(int column) throws SQLException
    {
        return column(column).getScale();
    }

    @Override
    public String getTableName(int column) throws SQLException
    {
        String name = column(column).getTableName();
        // JDBC uses an empty string for "not applicable", so null is never returned here; the
        // schema and catalog methods below follow the same rule.
        return (name == null) ? "" : name;
    }

    @Override
    public String getSchemaName(int column) throws SQLException
    {
        String name = column(column).getSchema();
        return (name == null) ? "" : name;
    }

    @Override
    public String getCatalogName(int column) throws SQLException
    {
        String name = column(column).getCatalog();
        return (name == null) ? "" : name;
    }

    @Override
    public int isNullable(int column) throws SQLException
    {
        // Only two answers are possible, so columnNullableUnknown is never reported.
        return column(column).isNullable() ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException
    {
        return column(column).isDbGenerated();
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException
    {
        return column(column).isCaseSensitive();
    }

    @Override
    public boolean isSearchable(int column) throws SQLException
    {
        // Searchability is taken from the column's selectable flag.
        return column(column).isSelectable();
    }

    @Override
    public boolean isCurrency(int column) throws SQLException
    {
        // Decided by the raw type text, not the JDBC code, and compared without case, so
        // "Currency" matches too. A null raw type gives false.
        return "currency".equalsIgnoreCase(column(column).getRawType());
    }

    @Override
    public boolean isSigned(int column) throws SQLException
    {
        // Only the numeric codes count as signed; BIT, BOOLEAN, text and date-time codes give
        // false.
        switch (column(column).getType())
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException
    {
        return column(column).isReadOnly();
    }

    @Override
    public boolean isWritable(int column) throws SQLException
    {
        return !column(column).isReadOnly();
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        // Returns false for every column, whatever the read-only flag says.
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return SalesforceDriver.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }
}
