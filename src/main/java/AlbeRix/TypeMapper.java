/*
 * Converts between java.sql.Types codes, their JDBC names and SOQL type names, and works out the
 * size, precision and scale of a type, first from driver metadata and then from fixed defaults.
 */
package AlbeRix;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** JDBC type mapping. */
public class TypeMapper
{
    /** JDBC name of a java.sql.Types code, e.g. VARCHAR; the number itself when unknown. */
    public static String getTypeName(int sqlType)
    {
        try
        {
            // JDBCType.valueOf throws IllegalArgumentException for a code it does not know, so
            // -999 comes back as "-999".
            return JDBCType.valueOf(sqlType).getName();
        }
        catch (IllegalArgumentException e)
        {
            return String.valueOf(sqlType);
        }
    }

    /** SOQL type name of a java.sql.Types code. */
    public static String toSoqlType(int sqlType)
    {
        switch (sqlType)
        {
            case Types.BIT: case Types.BOOLEAN:
                return "boolean";
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "long";
            case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
                return "double";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "datetime";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return "base64";
            // Any code not listed, such as CHAR or CLOB, becomes string.
            default:
                return "string";
        }
    }

    /** java.sql.Types code of a SOQL type name. */
    public static int toJdbcType(String soqlType)
    {
        // Null becomes "" and falls to VARCHAR; case and surrounding spaces are ignored, so "
        // Currency " gives DOUBLE.
        String t = (soqlType == null) ? "" : soqlType.trim().toLowerCase();
        if (t.equals("boolean"))
            return Types.BOOLEAN;
        if (t.equals("int") || t.equals("integer"))
            return Types.INTEGER;
        if (t.equals("long"))
            return Types.BIGINT;
        // This is not the inverse of toSoqlType: NUMERIC maps to double, which comes back as
        // DOUBLE.
        if (t.equals("double") || t.equals("currency") || t.equals("percent"))
            return Types.DOUBLE;
        if (t.equals("date"))
            return Types.DATE;
        if (t.equals("time"))
            return Types.TIME;
        if (t.equals("datetime"))
            return Types.TIMESTAMP;
        if (t.equals("base64"))
            return Types.VARBINARY;
        return Types.VARCHAR;
    }

    /**
     * Size, precision and scale of a SQL type, as { size, precision, scale }: from the type list of
     * the metadata (the row of that type, and of that name when one is given), else the usual
     * values of the JDBC type; a given precision or scale wins.
     */
    public static int[] getTypeInfo(DatabaseMetaData metaData, int sqlType, String typeName, Integer precision, Integer scale, boolean nullable)
    {
        // -1 marks that no metadata row was found and selects the defaults below.
        int p = -1;
        int s = 0;
        if (metaData != null)
        {
            try
            {
                ResultSet rs = metaData.getTypeInfo();
                try
                {
                    while (rs.next())
                    {
                        // The first matching row wins; with no typeName, any row of that code
                        // matches.
                        if (rs.getInt("DATA_TYPE") == sqlType && (typeName == null || typeName.equalsIgnoreCase(rs.getString("TYPE_NAME"))))
                        {
                            p = rs.getInt("PRECISION");
                            s = rs.getInt("MAXIMUM_SCALE");
                            break;
                        }
                    }
                }
                finally
                {
                    rs.close();
                }
            }
            catch (SQLException e)
            {
                // A metadata failure drops the precision found and falls back to the defaults.
                p = -1;
            }
        }
        if (p < 0)
        {
            switch (sqlType)
            {
                case Types.BIT: case Types.BOOLEAN: p = 1; break;
                case Types.TINYINT: p = 3; break;
                case Types.SMALLINT: p = 5; break;
                case Types.INTEGER: p = 10; break;
                case Types.BIGINT: p = 19; break;
                case Types.REAL: p = 7; break;
                case Types.FLOAT: case Types.DOUBLE: p = 15; break;
                case Types.NUMERIC: case Types.DECIMAL: p = 38; s = 18; break;
                case Types.DATE: p = 10; break;
                case Types.TIME: p = 8; break;
                case Types.TIMESTAMP: p = 23; s = 3; break;
                // Unlisted types get precision 0 and scale 0.
                default: p = 0; break;
            }
        }
        // A given precision or scale replaces both the metadata and the default values.
        if (precision != null)
            p = precision.intValue();
        if (scale != null)
            s = scale.intValue();
        // Size and precision are the same number: DECIMAL with no metadata, no precision and scale
        // 2 gives { 38, 38, 2 }.
        return new int[] { p, p, s };
    }
}
