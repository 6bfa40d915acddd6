/*
 * Turns a query's projection into SOQL text. buildFieldList gives the comma-separated select list,
 * buildAggregateList maps aggregate aliases, and buildFieldName renders a single column or
 * function. Table metadata comes from FieldUtils.describe on the connection, and connection
 * settings decide whether currency is converted and whether binary columns are dropped.
 * buildFieldName records each dropped binary column by index in binaryColumnIndexes, which
 * getBinaryIndexes hands out; that list is kept across calls.
 */
package AlbeRix;

import java.util.ArrayList;

class SoqlFieldBuilder
{
    protected ConnectionConfig connection;
    protected QueryFilter query;
    protected ArrayList<Integer> binaryColumnIndexes;
    protected FormulaSqlBuilder formatter;
    protected FieldResolver resolver;
    /**
     * Holds the negation of IncludeBinaryFieldValues, whose default is true, so it is false unless
     * that setting is false. When it is true, base64Binary columns are dropped and their indexes
     * recorded.
     */
    protected boolean includeBinary;
    protected boolean alwaysConvertCurrency;
    protected boolean nameMapping;
    
    protected SoqlFieldBuilder(final FieldResolver resolver, final FormulaSqlBuilder converter, final ConnectionConfig connection, final QueryFilter query) {
        this.query = query;
        this.connection = connection;
        this.binaryColumnIndexes = new ArrayList<Integer>();
        this.alwaysConvertCurrency = connection.getBoolean("AlwaysConvertCurrency", false);
        this.includeBinary = !connection.getBoolean("IncludeBinaryFieldValues", true);
        this.nameMapping = BaseCommand.usesNameMapping(connection);
        this.formatter = converter;
        this.resolver = resolver;
    }
    
    public String buildAggregateList() throws AuthException {
        final ExpressionList fields = this.query.getProjection();
        // A query without a projection yields an empty mapping.
        if (fields == null) {
            return "";
        }
        final ArrayList<String> aliasList = new ArrayList<String>();
        final StringBuilder result = new StringBuilder();
        // Only function expressions produce entries; plain columns are checked and then passed
        // over.
        for (final FieldExpression f : (ExpressionList<FieldExpression>) fields) {
            this.checkProjection(f);
            if (f instanceof FunctionExpression) {
                final ColumnSet usr = FieldUtils.describe(this.connection, StringUtil.coalesce(f.getTableName(), this.query.getTableName()));
                // A Count over a table whose id column can't be aggregated maps its alias to size
                // instead of a generated alias; for example, alias Total gives size=total; after
                // lowercasing.
                if (StringUtil.equalsIgnoreCase(f.getName(), "Count")) {
                    final String idCol = BaseCommand.getIdColumnNameFromTable(this.nameMapping, usr);
                    if (!BaseCommand.isAggregatable(usr.getColumn(idCol))) {
                        result.append("size=").append(f.getAlias()).append(";");
                        continue;
                    }
                }
                // Each other function gets a unique alias built from rsbexpr against aliasList and
                // is written as generated=alias;. The whole string is lowercased at the end.
                final String alias = StringUtil.uniqueName(aliasList, "rsbexpr", true);
                result.append(alias).append("=").append(f.getAlias()).append(";");
            }
        }
        return result.toString().toLowerCase();
    }
    
    public String buildFieldList() throws AuthException {
        final ArrayList<String> nameList = new ArrayList<String>();
        final StringBuilder result = new StringBuilder();
        // getColumns has already dropped joined-table columns and pseudo columns.
        final ArrayList<FieldExpression> cols = this.getColumns(this.query.getProjection());
        for (int i = 0; i < cols.size(); ++i) {
            final String name = this.buildFieldName(cols.get(i), i);
            // Empty names, from binary or blank columns, and case-insensitive duplicates are left
            // out; for example, Name, name, Id gives Name,Id.
            if (!StringUtil.isNullOrEmpty(name) && !nameList.contains(name.toLowerCase())) {
                nameList.add(name.toLowerCase());
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(name);
            }
        }
        // When only dropped binary columns remained, Id is selected so the list is not empty.
        if (result.length() == 0 && this.includeBinary && this.binaryColumnIndexes.size() > 0) {
            result.append("Id");
        }
        return result.toString();
    }
    
    public String buildFieldName(final FieldExpression col, final int index) throws AuthException {
        // Functions are rendered by the formula builder straight into a buffer, skipping the
        // column metadata.
        if (col instanceof FunctionExpression) {
            final FunctionExpression func = (FunctionExpression)col;
            final StringBuffer res = new StringBuffer();
            this.formatter.append(this.query, func, res);
            return res.toString();
        }
        final ColumnSpec name = this.resolver.resolve(col);
        // The table comes from the column, or else from the query's own table.
        String tblName = QueryUtil.resolveTable(col, this.query.getTable()).getName();
        ColumnSet usr = FieldUtils.describe(this.connection, tblName);
        // an unknown column fails here rather than at the server
        BaseCommand.validateColumn(tblName, usr, col.getName());
        // With AlwaysConvertCurrency on, the column text is replaced by its currency-converted
        // form.
        if (this.alwaysConvertCurrency) {
            name.column = QueryUtil.applyCurrencyConversion(usr.getColumn(col.getName()), name.column, true);
        }
        // A base64Binary column has its index recorded and returns an empty name, which
        // buildFieldList leaves out.
        if (this.includeBinary) {
            final String dbDataType = usr.getColumnProperty(col.getName(), "int_DSType");
            if (StringUtil.equalsIgnoreCase(dbDataType, "xsd:base64Binary")) {
                this.binaryColumnIndexes.add(index);
                return "";
            }
        }
        if (StringUtil.isNullOrEmpty(name.column)) {
            return "";
        }
        // For a subquery source in a non-aggregate query, the alias comes from the query. The
        // result is the alias when set, otherwise the column.
        if (this.query.getTable() != null && this.query.getTable().isSubquery() && !this.query.isAggregate()) {
            name.alias = QueryUtil.resolveColumnAlias(this.query, col);
        }
        return StringUtil.coalesce(name.alias, name.column);
    }
    
    public ArrayList<FieldExpression> getColumns(final ExpressionList<FieldExpression> fields) throws AuthException {
        final ArrayList<FieldExpression> columns = new ArrayList<FieldExpression>();
        // Metadata for the query's own table is used to spot pseudo columns.
        final ColumnSet usr = FieldUtils.describe(this.connection, this.query.getTableName());
        if (fields != null) {
            for (final FieldExpression f : fields) {
                this.checkProjection(f);
                // column references of joined tables and pseudo columns are left out
                if (f instanceof ColumnRef && (f.getTable() != null && f.getTable().isJoined() || QueryUtil.isPseudoColumn(usr, f.getName()))) {
                    continue;
                }
                columns.add(f);
            }
        }
        return columns;
    }
    
    public ArrayList<Integer> getBinaryIndexes() {
        return this.binaryColumnIndexes;
    }
    
    /**
     * Only function expressions and column references pass; anything else fails with code 500 and
     * the column name.
     */
    protected void checkProjection(final FieldExpression col) throws AuthException {
        if (col instanceof FunctionExpression) {
            return;
        }
        if (col instanceof ColumnRef) {
            return;
        }
        throw ErrorFactory.create("500", "Unsupported projection column for SOQL query. Column: {0}", new Object[] { col.getName() });
    }

    /** Appends the SOQL name of one select column (nothing when it is left out). */
    public void appendColumn(final SelectField field, final StringBuilder buffer) throws AuthException {
        // Passes -1 as the index, so a binary column reached this way records -1 in
        // binaryColumnIndexes.
        buffer.append(this.buildFieldName(field, -1));
    }
}
