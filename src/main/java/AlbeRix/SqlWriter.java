package AlbeRix;

import java.sql.JDBCType;
import java.util.Properties;

/**
 * Writes the text of a DDL statement in a dialect: the target (the table a CREATE TABLE makes,
 * with its columns) and the select of CREATE ... AS SELECT, whose FROM and later clauses come from the
 * target's select. Writing a target again replaces it.
 */
public class SqlWriter {
    private final TypeMap typeMap;
    private Properties options = new Properties();
    /**
     * Empty until writeTarget, so build() before any target returns "" when no select was written.
     */
    private String target = "";
    /**
     * Null until writeSelect; build() then returns the target alone.
     */
    private String select;
    private String from = "";

    private SqlWriter(TypeMap typeMap) {
        this.typeMap = typeMap;
    }

    public static SqlWriter create(TypeMap typeMap) {
        return new SqlWriter(typeMap);
    }

    /**
     * IdentifierFormat: the format of a quoted name, with %s for the name ([%s] when unset).
     */
    public void setOptions(Properties options) {
        // A null resets to empty options, so quote falls back to [%s].
        this.options = options == null ? new Properties() : options;
    }

    public void writeTarget(Object target) throws Exception {
        // A null target is also rejected, since instanceof is false for null.
        if (!(target instanceof CreateTableStatement))
            throw new AuthException("SqlWriter", "Unsupported statement target: " + target);
        CreateTableStatement create = (CreateTableStatement)target;
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(tableName(create.getTable()));
        ExpressionList<ColumnDefinition> columns = create.getColumnDefinitions();
        // With no column definitions the parentheses are left out, giving just CREATE TABLE [t].
        if (columns.size() > 0) {
            sb.append(" (");
            for (int i = 0; i < columns.size(); i++) {
                ColumnDefinition column = columns.get(i);
                if (i > 0)
                    sb.append(", ");
                sb.append(quote(column.name)).append(' ').append(typeName(column.dataType));
                if (column.constraint != null && column.constraint.length() > 0)
                    sb.append(' ').append(column.constraint);
            }
            sb.append(")");
        }
        this.target = sb.toString();
        // The FROM text is recomputed on every writeTarget, so the FROM of an earlier target never
        // carries over; without a select it is empty.
        this.from = create.getSelect() == null ? "" : create.getSelect().appendFrom(new StringBuilder()).toString();
    }

    /**
     * Writes the select list of a CREATE ... AS SELECT.
     */
    public void writeSelect(ExpressionList select) throws Exception {
        // An empty list yields "SELECT " with no items.
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < select.size(); i++) {
            String item = String.valueOf(select.get(i));
            // the alias of a function (its text when none is given) is a quoted name
            String alias = (select.get(i) instanceof FunctionExpression) ? ((FunctionExpression)select.get(i)).getAlias() : null;
            if (alias != null && item.endsWith(" AS " + alias))
                item = item.substring(0, item.length() - alias.length() - 4) + " AS " + quote(alias);
            sb.append(i > 0 ? ", " : "").append(item);
        }
        this.select = sb.toString();
    }

    public String build() {
        return select == null ? target : target + " AS " + select + from;
    }

    private String quote(String name) {
        String format = options.getProperty("IdentifierFormat", "[%s]");
        // a name holding a bracket cannot go in [ ]: it is double-quoted, its quotes doubled
        if (format.startsWith("[") && (name.indexOf('[') >= 0 || name.indexOf(']') >= 0))
            return "\"" + name.replace("\"", "\"\"") + "\"";
        return String.format(format, name);
    }

    private String tableName(TableRef table) {
        StringBuilder sb = new StringBuilder();
        String[] parts = { table.getCatalog(), table.getSchema(), table.getName() };
        for (String part : parts) {
            // Empty or null parts are skipped, so schema dbo and table t with no catalog give
            // [dbo].[t].
            if (part == null || part.length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append('.');
            sb.append(quote(part));
        }
        return sb.toString();
    }

    /**
     * The dialect's name of a standard type name (INT, VARCHAR, ...); other names stay as written.
     */
    private String typeName(String dataType) {
        if (dataType == null)
            return "";
        String upper = dataType.trim().toUpperCase();
        // JDBCType has no INT constant, so INT is renamed before the lookup.
        if (upper.equals("INT"))
            upper = "INTEGER";
        try {
            // A type with a length, such as VARCHAR(20), is not a JDBCType name, so valueOf throws
            // and the text stays as written.
            String mapped = typeMap.getTypeName(JDBCType.valueOf(upper).getVendorTypeNumber().intValue());
            // A code with no mapped name keeps the type text as written.
            return mapped == null ? dataType : mapped;
        } catch (IllegalArgumentException e) {
            return dataType;
        }
    }
}
