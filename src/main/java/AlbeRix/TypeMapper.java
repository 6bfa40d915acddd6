package AlbeRix;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.Types;

/** JDBC type mapping. */
public class TypeMapper
{
    /** JDBC name of a java.sql.Types code, e.g. VARCHAR; the number itself when unknown. */
    public static String getTypeName(int sqlType)
    {
        try
        {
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
            default:
                return "string";
        }
    }

    /** java.sql.Types code of a SOQL type name. */
    public static int toJdbcType(String soqlType)
    {
        String t = (soqlType == null) ? "" : soqlType.trim().toLowerCase();
        if (t.equals("boolean"))
            return Types.BOOLEAN;
        if (t.equals("int") || t.equals("integer"))
            return Types.INTEGER;
        if (t.equals("long"))
            return Types.BIGINT;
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

    /** Size, precision and scale of a SQL type, as { size, precision, scale }. */
    public static int[] getTypeInfo(DatabaseMetaData metaData, int sqlType, String typeName, Integer precision, Integer scale, boolean nullable)
    {
        throw new UnsupportedOperationException();
    }
}
