package AlbeRix;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * The SQL of one database: driver, type names, value formats, identifier quoting and
 * statement text. getInstance gives the dialect in use.
 */
public abstract class SqlDialect {
    private static SqlDialect instance;

    /**
     * Synchronized so every thread gets the same instance; the first call creates the standard
     * dialect.
     */
    public static synchronized SqlDialect getInstance() {
        if (instance == null)
            instance = new StandardDialect();
        return instance;
    }

    /**
     * Class name of the JDBC driver of the database.
     */
    public abstract String getDriverClassName();

    public abstract TypeMap getTypeMap();

    /**
     * The JDBC type the database stores values of the given type as.
     */
    public int mapSqlType(int sqlType) {
        // By default a type is stored as itself.
        return sqlType;
    }

    /**
     * A value in the form the database takes for the given JDBC type.
     */
    public Object formatValue(Object obj, int type) throws SQLException {
        if (obj == null)
            return null;
        // Only a plain java.util.Date is converted, since the java.sql date classes already are
        // database values; with any other target type it is passed on unchanged.
        if (obj instanceof java.util.Date && !(obj instanceof java.sql.Timestamp || obj instanceof java.sql.Date || obj instanceof java.sql.Time)) {
            long time = ((java.util.Date)obj).getTime();
            switch (type) {
                case Types.DATE:
                    return new java.sql.Date(time);
                case Types.TIME:
                    return new java.sql.Time(time);
                case Types.TIMESTAMP:
                    return new java.sql.Timestamp(time);
                default:
                    break;
            }
        }
        // A Character becomes a one character String.
        if (obj instanceof Character)
            return obj.toString();
        return obj;
    }

    public abstract boolean supportsTransactions();

    public abstract boolean supportsStoredProcedures();

    public abstract boolean supportsAutoIncrement();

    public abstract boolean supportsCatalogs();

    /**
     * Format of a quoted identifier, with %s for the name.
     */
    public abstract String getIdentifierFormat();

    public String quoteIdentifier(String name) {
        // The name is put into the format unchanged: Name gives [Name] in the standard dialect.
        return String.format(getIdentifierFormat(), name);
    }

    protected abstract SqlDialect createDialect();

    /**
     * The text of a statement in this dialect.
     */
    public String toSql(SessionHolder statement) throws Exception {
        return format(statement.getStatement());
    }

    public Properties getWriterOptions() {
        Properties options = new Properties();
        options.setProperty("IdentifierFormat", getIdentifierFormat());
        return options;
    }

    /**
     * The quoted, dot-separated name of a table.
     */
    public String format(TableRef table) {
        // Null or empty parts are left out with their dot: no catalog, schema s and name Account
        // give [s].[Account].
        StringBuilder sb = new StringBuilder();
        String[] parts = { table.getCatalog(), table.getSchema(), table.getName() };
        for (String part : parts) {
            if (part == null || part.length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append('.');
            sb.append(quoteIdentifier(part));
        }
        return sb.toString();
    }

    public String format(Criteria criteria) {
        // String.valueOf: a null criteria gives the text null.
        return String.valueOf(criteria);
    }

    /**
     * The engine's own SQL: [name] identifiers, no JDBC driver.
     */
    private static class StandardDialect extends SqlDialect {
        private final TypeMap typeMap = new TypeMap();

        @Override
        public String getDriverClassName() {
            // statements of this dialect are not sent to a JDBC driver
            return null;
        }

        @Override
        public TypeMap getTypeMap() {
            return typeMap;
        }

        @Override
        public boolean supportsTransactions() {
            return false;
        }

        @Override
        public boolean supportsStoredProcedures() {
            return false;
        }

        @Override
        public boolean supportsAutoIncrement() {
            return false;
        }

        @Override
        public boolean supportsCatalogs() {
            return true;
        }

        @Override
        public String getIdentifierFormat() {
            return "[%s]";
        }

        @Override
        protected SqlDialect createDialect() {
            return new StandardDialect();
        }
    }
}
