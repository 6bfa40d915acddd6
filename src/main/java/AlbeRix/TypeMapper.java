package AlbeRix;

import java.sql.DatabaseMetaData;

/** JDBC type mapping. */
public class TypeMapper
{
    /** Size, precision and scale of a SQL type, as { size, precision, scale }. */
    public static int[] getTypeInfo(DatabaseMetaData metaData, int sqlType, String typeName, Integer precision, Integer scale, boolean nullable)
    {
        throw new UnsupportedOperationException();
    }
}
