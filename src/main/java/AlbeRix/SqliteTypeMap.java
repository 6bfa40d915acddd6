/*
 * Maps each java.sql.Types code to one of SQLite's storage class names, so a TypeMap lookup by
 * type code gets integer, real, numeric, text or blob. Codes not put here have no mapping in this
 * class.
 */
package AlbeRix;

import java.sql.Types;

/**
 * SQLite type names (SQLite stores INTEGER, REAL, TEXT, BLOB and NUMERIC values).
 */
public class SqliteTypeMap extends TypeMap {
    public SqliteTypeMap() {
        // SQLite has no boolean class, so BIT and BOOLEAN are stored as integer, like every
        // integer width from TINYINT to BIGINT.
        put(Types.BIT, "integer");
        put(Types.BOOLEAN, "integer");
        put(Types.TINYINT, "integer");
        put(Types.SMALLINT, "integer");
        put(Types.INTEGER, "integer");
        put(Types.BIGINT, "integer");
        put(Types.FLOAT, "real");
        put(Types.REAL, "real");
        put(Types.DOUBLE, "real");
        put(Types.NUMERIC, "numeric");
        put(Types.DECIMAL, "numeric");
        put(Types.CHAR, "text");
        put(Types.VARCHAR, "text");
        put(Types.LONGVARCHAR, "text");
        put(Types.NCHAR, "text");
        put(Types.NVARCHAR, "text");
        put(Types.LONGNVARCHAR, "text");
        put(Types.CLOB, "text");
        // Dates and times have no storage class of their own and are stored as text.
        put(Types.DATE, "text");
        put(Types.TIME, "text");
        put(Types.TIMESTAMP, "text");
        put(Types.BINARY, "blob");
        put(Types.VARBINARY, "blob");
        put(Types.LONGVARBINARY, "blob");
        put(Types.BLOB, "blob");
    }
}
