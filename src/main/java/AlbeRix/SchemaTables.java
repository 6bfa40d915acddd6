package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables the driver answers itself in place of Salesforce objects: the system tables (sys_*)
 * and the tables of the schema scripts of SalesforceSchemas (SYS_TABLECOLUMNS, PICKLISTVALUES,
 * ...), whose inputs are the values the WHERE clause gives them (TableName = 'Account'). Their
 * rows go to the sink after one schema row (@isschema) per selected column.
 */
class SchemaTables
{
    /** The comparison "column IN (values)" among the AND terms of the condition, or null. */
    private static Comparison findIn(Database where, String column)
    {
        // Parentheses are looked through, so a term inside a nested group is still found.
        if (where instanceof ParenExpression)
            return findIn(((ParenExpression) where).getInner(), column);
        // Only AND chains are searched, because an IN under OR does not restrict every row; the
        // left side is searched first.
        if (where instanceof LogicalExpression && ((LogicalExpression) where).getOperator() == LogicalOperator.And) {
            Comparison in = findIn(((LogicalExpression) where).getLeft(), column);
            return (in != null) ? in : findIn(((LogicalExpression) where).getRight(), column);
        }
        if (where instanceof Comparison) {
            Comparison cmp = (Comparison) where;
            // Only IN with a literal value list on a bare column counts, and the column name
            // matches ignoring case.
            if (cmp.getOperator() == ComparisonOperator.IN && cmp.getRight() instanceof ValueList && cmp.getLeft() instanceof FieldExpression
                    && column.equalsIgnoreCase(((FieldExpression) cmp.getLeft()).getName()))
                return cmp;
        }
        return null;
    }

    /** The condition with the comparison in replaced by "column = value". */
    private static Database replace(Database where, final Comparison in, final Database value)
    {
        return (Database) ExpressionUtil.rewrite(where, null, new ReplacementVisitor() {
            public boolean matches(Database expr, Database parent)
            {
                // This is an identity test, so only this exact node is replaced, never another IN
                // that looks equal.
                return expr == in;
            }

            public Database replace(Database expr, Database parent)
            {
                // Each replacement is a new comparison that reuses the IN's left column.
                return new Comparison(in.getLeft(), ComparisonOperator.EQUAL, value);
            }
        });
    }

    /** True when the SELECT reads a derived table or a user-defined view; a view's table takes the view's query. */
    static boolean expandView(SalesforceDataAccess access, ExecutionContext stmt) throws Exception
    {
        ConnectionConfig connection = access.getConnection();
        TableRef table = stmt.getQueryInfo().getSession().getSelect().getTable();
        // The view is looked up under the connection's schema, whatever schema the statement
        // names.
        TableRef view = connection.getViews().expandNestedView(TableRef.create(table.getCatalog(), connection.getSchema(), table.getName()).build(), false);
        // The view's query is written into the statement's own table, so the SELECT itself
        // changes.
        if (view.isSubquery())
            table.setSubquery(view.getSubquery());
        // A table that already was a derived table also gives true.
        return table.isSubquery();
    }

    /** True when the SELECT is no plain object query: these, #TEMP tables, views and derived tables. */
    static boolean isDriverTable(SalesforceDataAccess access, ExecutionContext stmt) throws Exception
    {
        // Because of short-circuiting, the view expansion runs only when the table is not one of
        // the driver's own.
        return isOwnTable(QueryUtil.getTableName(stmt.getQuery().getSelect())) || expandView(access, stmt);
    }

    /** True for a system, schema-script or #TEMP table, whose script takes the WHERE terms it has inputs for. */
    static boolean isOwnTable(String table) throws AuthException
    {
        // A null table becomes "", and for example PickListValues is looked up as
        // PICKLISTVALUES.RSD.
        String name = table == null ? "" : table.toUpperCase();
        // SYS_DATA never counts as a schema-script table, even when it has a definition.
        return SalesforceDataAccess.isTemp(table) || SystemTables.isSystemTable(table)
            || (!name.equals("SYS_DATA") && SalesforceSchemas.getSalesforce().hasDefinition(name + ".RSD"));
    }

    /** Serves the SELECT when its table is one of these; false for a Salesforce object. */
    static boolean select(SalesforceDataAccess access, ExecutionContext stmt, ParameterList params, ContentAware sink) throws Exception
    {
        QueryFilter select = stmt.getQueryInfo().getSession().getSelect();
        String table = QueryUtil.getTableName(select);
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
        final List<DataRow> rows = new ArrayList<DataRow>();
        if (SystemTables.isSystemTable(table)) {
            VirtualTable system = SystemTables.createTable(table);
            for (ColumnMeta column : system.getColumns())
                columns.add(column);
            rows.addAll(system.select(new ConnectionScope(access.getConnection()), select, params));
        } else {
            String name = table.toUpperCase() + ".RSD";
            // This returns before anything reaches the sink, so the caller can still send the
            // query to Salesforce.
            if (name.equals("SYS_DATA.RSD") || !SalesforceSchemas.getSalesforce().hasDefinition(name))
                return false;
            ScriptEngine script = ScriptEngine.load(name);
            final DataRow inputs = new DataRow();
            final List<String> given = new ArrayList<String>();
            Comparison in = null;
            for (StoredProcedureParam param : script.describe().getParams()) {
                // "#" is removed so the parameter name matches the column named in the WHERE
                // clause.
                String column = param.getName().replace("#", "");
                String value = FieldUtils.getOption(select.getCriteria(), column);
                if (value != null) {
                    inputs.set(column, value);
                    given.add(column);
                }
                // Only the first IN found over all parameters is expanded; any later IN stays in
                // the WHERE clause.
                if (in == null)
                    in = findIn(select.getCriteria(), column);
                // Only parameters with direction 6 become declared columns.
                if (param.getDirection() == 6)
                    columns.add(new ColumnMeta(column, TypeMapper.toJdbcType(param.getAttribute("xs:type")), 0));
            }
            // column IN (a, b, ...) runs the script once per value, as column = a, ...
            Database[] values = (in == null) ? new Database[] { null } : ((ValueList) in.getRight()).getValues();
            // The IN column is listed too, so each row carries the value of the run that produced
            // it.
            if (in != null)
                given.add(((FieldExpression) in.getLeft()).getName());
            // the inputs are columns of the rows too, so that the WHERE clause holds on them
            ContentAware collect = new ContentAware() {
                @Override
                public void processRow(DataRow row)
                {
                    for (String input : given) {
                        // A value the script set itself wins; inputs only fill the missing fields,
                        // read at the time the row arrives, so the current IN value is used.
                        if (row.get(input) == null)
                            row.set(input, inputs.get(input));
                    }
                    rows.add(row);
                }
            };
            // The original condition is saved here and restored in finally, even if a run fails.
            Expression where = select.getCondition();
            try {
                for (Database value : values) {
                    if (value != null) {
                        // Each run sees "column = value", so the script gets exactly one value.
                        select.setCondition((Expression) replace(where, in, value));
                        // The value is stored as a string under the IN column's name.
                        inputs.set(((FieldExpression) in.getLeft()).getName(), value.getValue().asString());
                    }
                    // a view has no describe: its columns are those of its query
                    ColumnMeta[] view = name.equals("SYS_TABLECOLUMNS.RSD") ? access.getConnection().getViews().getViewColumns(null,
                        access.getConnection().getSchema(), inputs.get("TableName")) : null;
                    for (int i = 0; view != null && i < view.length; i++) {
                        DataRow row = new DataRow();
                        row.set("ColumnName", view[i].getName());
                        row.set("IsKey", "false");
                        row.set("SystemDataType", TypeMapper.toSoqlType(view[i].getType()));
                        row.set("IsReadOnly", "true");
                        row.set("IsNullable", String.valueOf(view[i].isNullable()));
                        collect.processRow(row);
                    }
                    // When view columns were found, they stand in for the script run for this
                    // value.
                    if (view != null)
                        continue;
                    // Each value gets a new context built from the current inputs.
                    CommandContext context = access.createContext(inputs);
                    // an op may read the WHERE clause itself (JobRecordResultsV2)
                    context.setAttribute("query", stmt.getQueryInfo().getSession());
                    script.run("GET", inputs, context, collect);
                }
            } finally {
                select.setCondition(where);
            }
            // fields the rows carry beyond the declared columns (the Error of JobRecordResultsV2)
            List<String> declared = new ArrayList<String>();
            // Names compare ignoring case, and an extra field is added once, as VARCHAR of size 0.
            for (ColumnMeta column : columns)
                declared.add(column.getName());
            for (DataRow row : rows) {
                for (String field : row.getNames()) {
                    if (!StringUtil.listContains(declared, field, true)) {
                        declared.add(field);
                        columns.add(new ColumnMeta(field, java.sql.Types.VARCHAR, 0));
                    }
                }
            }
        }
        List<String> names = new ArrayList<String>();
        // SELECT * leaves names empty, so every column gets a schema row.
        for (FieldExpression item : select.getColumns()) {
            if (!(item instanceof AllColumnsRef))
                names.add(item.getColumnName());
        }
        for (ColumnMeta column : columns) {
            // Only the schema rows are filtered by the selected names; the data rows pass through
            // whole.
            if (!names.isEmpty() && !StringUtil.listContains(names, column.getName(), true))
                continue;
            // All schema rows reach the sink before any data row, marked by @isschema.
            DataRow schema = new DataRow();
            schema.set("@isschema", "true");
            schema.set("ColumnName", column.getName());
            schema.set("DataTypeName", TypeMapper.toSoqlType(column.getType()));
            schema.set("ColumnSize", String.valueOf(column.getSize()));
            sink.processRow(schema);
        }
        for (DataRow row : rows)
            sink.processRow(row);
        return true;
    }
}
