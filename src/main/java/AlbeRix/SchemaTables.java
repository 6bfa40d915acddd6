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
    /** The statement of the view's query when the SELECT reads a user-defined view, else stmt. */
    static ExecutionContext expandView(SalesforceDataAccess access, ExecutionContext stmt) throws Exception
    {
        ConnectionConfig connection = access.getConnection();
        TableRef table = stmt.getQueryInfo().getSession().getSelect().getTable();
        TableRef view = connection.getViews().expandNestedView(TableRef.create(table.getCatalog(), connection.getSchema(), table.getName()).build(), false);
        return view.isSubquery() ? access.createStatement(new QueryInfo(new SessionHolder(view.getSubquery()), 0)) : stmt;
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
            if (name.equals("SYS_DATA.RSD") || !SalesforceSchemas.getSalesforce().hasDefinition(name))
                return false;
            ScriptEngine script = ScriptEngine.load(name);
            DataRow inputs = new DataRow();
            for (StoredProcedureParam param : script.describe().getParams()) {
                String column = param.getName().replace("#", "");
                String value = FieldUtils.getOption(select.getCriteria(), column);
                if (value != null)
                    inputs.set(column, value);
                if (param.getDirection() == 6)
                    columns.add(new ColumnMeta(column, TypeMapper.toJdbcType(param.getAttribute("xs:type")), 0));
            }
            script.run("GET", inputs, access.createContext(inputs), new ContentAware() {
                @Override
                public void processRow(DataRow row)
                {
                    rows.add(row);
                }
            });
        }
        List<String> names = new ArrayList<String>();
        for (FieldExpression item : select.getColumns()) {
            if (!(item instanceof AllColumnsRef))
                names.add(item.getColumnName());
        }
        for (ColumnMeta column : columns) {
            if (!names.isEmpty() && StringUtil.indexOf(names.toArray(new String[names.size()]), column.getName()) < 0)
                continue;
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
