package AlbeRix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Base of the system tables (sys_*): their columns, the filters read from the WHERE clause and
 * the rows they list. A table defines its columns in defineColumns or initColumns and lists its
 * rows in one of the row methods; the other row methods hand on to fetchRows.
 */
abstract class VirtualTable {
    /**
     * Used in every error message and set as the table name of each column the builders make.
     */
    protected String name;
    protected ColumnMeta[] columns;
    // extra columns read from the listing when the table's setting is on
    protected ColumnDescriptor[] extraColumns;

    public VirtualTable(String name) {
        this.name = name;
    }

    /**
     * The columns, defined on first use.
     */
    public ColumnMeta[] getColumns() throws Exception {
        // Columns are built once, on first call; later calls return the same array.
        if (columns == null)
            defineColumns();
        return columns;
    }

    public void defineColumns() throws Exception {
        initColumns();
    }

    /**
     * Checks that the columns exist and none is null, throwing AuthException with the table name
     * otherwise. A table that sets columns in defineColumns can call this as its last step.
     */
    public void initColumns() throws Exception {
        if (columns == null)
            throw new AuthException(name, "No columns are defined for the table " + name + ".");
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] == null)
                throw new AuthException(name, "Column " + i + " of the table " + name + " is not defined.");
        }
    }

    /**
     * The setting that holds extra columns for this table, or null.
     */
    protected ConfigKey getConfigKey() {
        return null;
    }

    /**
     * The tables that read only the statement (sys_options) list their rows in the other form.
     */
    public List<DataRow> fetchRows(DataContext context, QueryDefinition query, ParameterList params) throws Exception {
        // The context and parameters are dropped: the statement is all the other form gets.
        return fetchRows((ExecutionContext)null, query, (TraceLogger)null);
    }

    public List<DataRow> fetchRows(ExecutionContext context, QueryDefinition query, TraceLogger logger) throws Exception {
        // A table that overrides none of the row methods ends here.
        throw new AuthException(name, "The table " + name + " lists no rows.");
    }

    public List<DataRow> listRows(DbConnection connection, QueryDefinition query, ParameterList params) throws Exception {
        return fetchRows(connection, query, params);
    }

    /**
     * The rows of a query of the table: select, listRows and fetchRows hand on to each other in
     * this order, each table overriding the one it lists its rows in.
     */
    public List<DataRow> select(QueryScope scope, QueryDefinition query, ParameterList params) throws Exception {
        // The scope is cast to DbConnection, so a scope of any other type fails with
        // ClassCastException.
        return listRows((DbConnection)scope, query, params);
    }

    // column builders

    protected ColumnMeta createColumn(int index, String columnName, int size) {
        // Same column as stringColumn.
        return newColumn(index, columnName, Types.VARCHAR, size);
    }

    protected ColumnMeta createBooleanColumn(int index, String columnName) {
        return newColumn(index, columnName, Types.BOOLEAN, 1);
    }

    protected ColumnMeta stringColumn(int index, String columnName, int size) {
        return newColumn(index, columnName, Types.VARCHAR, size);
    }

    protected ColumnMeta dateTimeColumn(int index, String columnName) {
        return newColumn(index, columnName, Types.TIMESTAMP, 23);
    }

    protected ColumnMeta booleanColumn(int index, String columnName) {
        return newColumn(index, columnName, Types.BOOLEAN, 1);
    }

    protected ColumnMeta intColumn(int index, String columnName) {
        return newColumn(index, columnName, Types.INTEGER, 10);
    }

    private ColumnMeta newColumn(int index, String columnName, int sqlType, int size) {
        ColumnMeta column = new ColumnMeta(columnName, sqlType, size);
        column.setTableName(name);
        // The position is stored as decimal text, for example "3".
        column.setAttribute("ordinal", String.valueOf(index));
        return column;
    }

    // filters

    /**
     * The first value the WHERE clause gives the column (col = v or col IN (...)), or null.
     */
    protected String filterValue(QueryDefinition query, String column, ParameterList params) throws Exception {
        String[] values = filterValues(query, column, params);
        // A non-null array always has at least one element, but that element may itself be null
        // when the bound parameter is null.
        return values == null ? null : values[0];
    }

    /**
     * Every value the WHERE clause gives the column, or null when it does not filter on it.
     */
    protected String[] filterValues(QueryDefinition query, String column, ParameterList params) throws Exception {
        ArrayList<String> found = new ArrayList<String>();
        if (query != null)
            collectValues(query.getCriteria(), column, params, found);
        // An empty result becomes null, so callers can tell "no filter" from a filter.
        return found.size() == 0 ? null : found.toArray(new String[found.size()]);
    }

    /**
     * The values of a type filter; one value may list several types separated by commas.
     */
    protected String[] getTypeFilter(QueryDefinition query, String column, ParameterList params) throws Exception {
        String[] values = filterValues(query, column, params);
        if (values == null)
            return null;
        ArrayList<String> types = new ArrayList<String>();
        for (String value : values) {
            if (value == null)
                continue;
            // For example "TABLE, VIEW" gives TABLE and VIEW. Blank parts are dropped, and if
            // nothing is left the result is null, as if there were no filter.
            for (String part : value.split(",")) {
                if (part.trim().length() > 0)
                    types.add(part.trim());
            }
        }
        return types.size() == 0 ? null : types.toArray(new String[types.size()]);
    }

    protected String getFilterValue(QueryDefinition query, String column, ParameterList params) throws Exception {
        return filterValue(query, column, params);
    }

    protected String getCriteriaValue(QueryDefinition query, String column, ParameterList params) throws Exception {
        return filterValue(query, column, params);
    }

    /**
     * OR and other joins are not searched, so a column compared only under an OR gives no value
     * and the listing is wider rather than narrower. Operators other than = and IN are ignored.
     */
    private void collectValues(Expression criteria, String column, ParameterList params, List<String> found) throws Exception {
        if (criteria instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression)criteria;
            // only conditions joined by AND narrow the rows
            if (logical.getOperator() == LogicalOperator.And) {
                collectValues(logical.getLeft(), column, params, found);
                collectValues(logical.getRight(), column, params, found);
            }
        } else if (criteria instanceof Comparison) {
            Comparison comparison = (Comparison)criteria;
            // Column names match regardless of case.
            if (!column.equalsIgnoreCase(comparison.getColumnName()) || comparison.getRight() == null)
                return;
            String operator = comparison.getOperatorText();
            Database right = comparison.getRight();
            if ("=".equals(operator)) {
                found.add(valueText(right, params));
            } else if ("IN".equalsIgnoreCase(operator) && right instanceof ValueList) {
                for (Database item : ((ValueList)right).getValues())
                    found.add(valueText(item, params));
            }
        }
    }

    /**
     * The text of an operand; @name is replaced by the bound parameter value.
     */
    private static String valueText(Database operand, ParameterList params) throws Exception {
        Value value = operand.getValue();
        String text = value == null ? null : value.asString((String)null);
        // The parameter name matches regardless of case. An @name with no binding stays the
        // literal text "@name".
        if (text != null && text.startsWith("@") && params != null) {
            for (int i = 0; i < params.size(); i++) {
                ParameterBinding binding = params.get(i);
                if (text.substring(1).equalsIgnoreCase(binding.getName()))
                    return binding.getValue() == null ? null : binding.getValue().toString();
            }
        }
        return text;
    }

    /**
     * Every {catalog, schema, table} triple of the three filters; a null filter counts as one
     * null value.
     */
    protected List combineNames(String[] catalogs, String[] schemas, String[] tables) {
        // For example catalogs {a, b}, schemas null and tables {t} give {a, null, t} and {b, null,
        // t}. The count is the product of the sizes.
        String[] none = new String[] { null };
        List<String[]> triples = new ArrayList<String[]>();
        for (String catalog : catalogs == null ? none : catalogs) {
            for (String schema : schemas == null ? none : schemas) {
                for (String table : tables == null ? none : tables)
                    triples.add(new String[] { catalog, schema, table });
            }
        }
        return triples;
    }

    // rows

    /**
     * True when a failure of one listing must stop the whole read; failures of single
     * listings are skipped otherwise.
     */
    protected boolean shouldRethrow(DataContext context, Exception error) {
        // Only AuthException is skipped; any other failure stops the read.
        return !(error instanceof AuthException);
    }

    /**
     * The extra columns, when the table's setting is on.
     */
    protected ColumnDescriptor[] describeColumns(DataContext context) {
        ConfigKey key = getConfigKey();
        // Extra columns need a setting key, descriptors and the setting turned on. Otherwise the
        // result is an empty array, never null.
        if (key == null || extraColumns == null || !GlobalSettings.current.getProperty(key, false))
            return new ColumnDescriptor[0];
        return extraColumns;
    }

    /**
     * The table's columns followed by one column per extra descriptor.
     */
    protected ColumnMeta[] mapColumns(ColumnMeta[] base, ColumnDescriptor[] extra) {
        int extraCount = extra == null ? 0 : extra.length;
        // For example 5 own columns and 2 extras give 7, with the extras typed as VARCHAR at
        // positions 5 and 6.
        ColumnMeta[] all = new ColumnMeta[base.length + extraCount];
        System.arraycopy(base, 0, all, 0, base.length);
        for (int i = 0; i < extraCount; i++)
            all[base.length + i] = stringColumn(base.length + i, extra[i].getName(), extra[i].getSize());
        return all;
    }

    protected HashMap buildColumnIndex(ColumnMeta[] meta) {
        return indexColumns(meta);
    }

    /**
     * Puts the value of each extra column, read from the record's field, after the table's
     * own columns.
     */
    protected void populateExtraColumns(ColumnDescriptor[] extra, Vector values, TableRecord record) {
        if (extra == null)
            return;
        // The row must already end in extra.length slots, or set throws. For example with 7 values
        // and 2 extras, slots 5 and 6 get the field text.
        int first = values.size() - extra.length;
        for (int i = 0; i < extra.length; i++) {
            Object value = record.getField(extra[i].getFieldName());
            values.set(first + i, value == null ? null : value.toString());
        }
    }

    /**
     * The columns a query selects: every column when the selection is null, else the columns
     * whose names the String[] selection holds (ignoring case).
     */
    protected ColumnMeta[] selectColumns(ColumnMeta[] all, Object selection) {
        // Any selection that is not a String[] means every column. The result follows the
        // selection's order, unknown names are dropped, and a name that matches two columns adds
        // both.
        if (!(selection instanceof String[]))
            return all;
        ArrayList<ColumnMeta> selected = new ArrayList<ColumnMeta>();
        for (String columnName : (String[])selection) {
            for (ColumnMeta column : all) {
                if (column.getName().equalsIgnoreCase(columnName))
                    selected.add(column);
            }
        }
        return selected.toArray(new ColumnMeta[selected.size()]);
    }

    protected ColumnMeta[] getColumnNames(ColumnMeta[] all, Object selection) {
        return selectColumns(all, selection);
    }

    /**
     * Lower-case column name to its position.
     */
    protected HashMap indexColumns(ColumnMeta[] meta) {
        HashMap<String, Integer> index = new HashMap<String, Integer>();
        for (int i = 0; i < meta.length; i++)
            index.put(meta[i].getName().toLowerCase(), Integer.valueOf(i));
        return index;
    }
}
