/*
 * Serves a virtual sys_tables table that lists catalogs, schemas, tables and views, each with its
 * description and updateability. fetchRows reads the catalog, schema and table name filters from
 * the query and asks the connection for tables once for each name combination that combineNames
 * returns. It then turns each record into a row in the fixed column order set by initColumns, plus
 * any extra columns. A failed lookup for one combination is skipped unless shouldRethrow says to
 * throw it.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysTablesTable extends VirtualTable
{
    public SysTablesTable() throws Exception
    {
        super("sys_tables");
    }

    @Override
    public void initColumns() throws Exception
    {
        // Indexes 0..5 here must match the positions that fetchRows fills with values.set.
        columns = new ColumnMeta[6];
        columns[0] = createColumn(0, "CatalogName", 255);
        columns[1] = createColumn(1, "SchemaName", 255);
        columns[2] = createColumn(2, "TableName",   512);
        columns[3] = createColumn(3, "TableType",   512);
        columns[4] = createColumn(4, "Description", 512);
        columns[5] = createBooleanColumn(5, "IsUpdateable");
        super.initColumns();
    }

    @Override
    protected ConfigKey getConfigKey()
    {
        return ConfigKey.CustomizedSysTables;
    }

    @Override
    public List<DataRow> fetchRows(DataContext context, QueryDefinition query, ParameterList params) 
            throws Exception
    {
        ConnectionConfig conn = ((ConnectionScope)context).getConnection();

        // With this option each name filter takes a single value instead of a list
        boolean tablesOnly = FieldUtils.hasOption(conn, "Tables");

        String[] catalogFilter = tablesOnly ? new String[]{filterValue(query, "CatalogName", params)}: filterValues(query, "CatalogName", params);
        String[] schemaFilter  = tablesOnly ? new String[]{filterValue(query, "SchemaName", params)} : filterValues(query, "SchemaName", params);
        String[] tableFilter   = tablesOnly ? new String[]{filterValue(query, "TableName", params)}  : filterValues(query, "TableName", params);
        String[] tableType     = getTypeFilter(query, "TableType", params);

        TableQueryOptions options = new TableQueryOptions();
        options.expandCatalogSchemas = conn.getProperty(ConfigKey.ExpandCatalogSchemas, true);
        // System tables are left out while both tables and views are listed. The table type filter
        // is passed to listTables separately.
        options.includeSystem = false;
        options.includeTables = true;
        options.includeViews = true;
        options.sortTables = GlobalSettings.current.getProperty(ConfigKey.SortTables, true);
        
        // Get the list of tables matching the criteria
        TableRecordList recs = new TableRecordList();
        List pairs = combineNames(catalogFilter, schemaFilter, tableFilter);
        for (int i = 0; i < pairs.size(); ++i)
        {
            String[] parts = (String[])pairs.get(i);
            try
            {
                recs.add(conn.listTables(parts[0], parts[1], parts[2], tableType, options));
            }
            catch (Exception ex)
            {
                if (shouldRethrow(context, ex))
                    throw ex;
            }
        }
        // When nothing matches, an empty list is returned before any column metadata is built.
        if (recs.size() == 0)
            return new ArrayList();
        
        // Loop through and add the columns to the result set
        List rows = new ArrayList();
        ColumnDescriptor[] cd = describeColumns(context);
        ColumnMeta[] meta = mapColumns(columns, cd);
        HashMap m = buildColumnIndex(meta);
        for (int i = 0; i < recs.size(); ++i)
        {
            TableRecord rec = recs.get(i);
            Vector values = new Vector(meta.length);
            // setSize fills the vector with nulls up to meta.length so that set by index works.
            // Positions after index 5 are left for populateExtraColumns.
            values.setSize(meta.length);

            values.set(0, rec.getCatalog());
            values.set(1, rec.getSchema());
            values.set(2, rec.getTableName());
            values.set(3, rec.getTableType());
            values.set(4, rec.getDescription());
            values.set(5, getUpdateableValue(rec, rec.getTableType()));
            populateExtraColumns(cd, values, rec);
            rows.add(new RecordRow(new Record("", new RowData(false, m, values, null)), true));
        }
        
        return rows;
    }
    
    private static String getUpdateableValue(TableRecord rec, String tableType) throws AuthException
    {
        // A blank tableType falls back to the record's own type.
        if (StringUtil.isBlank(tableType))
            tableType = rec.getTableType();

        // Tables default to updateable, but views do not
        boolean tableUpdateable = true;
        // A VIEW with no IsUpdateable field gives "false" and a TABLE gives "true", while a field
        // that is present decides through StringUtil.toBoolean.
        if (StringUtil.equalsIgnoreCase("VIEW", tableType))
            tableUpdateable = false;

        // Use the IsUpdateable field when present, else the default above
        Object colValue = rec.getField("IsUpdateable");
        return StringUtil.toBoolean(colValue, tableUpdateable) ? "true":"false";
    }
}
