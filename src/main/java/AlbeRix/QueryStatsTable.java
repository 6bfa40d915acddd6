/*
 * Exposes the stats held by QueryStatsRegistry as rows of the virtual table sys_querystats.
 * defineColumns must run before listRows, because toRow reads the columns array it fills. listRows
 * reads the Id and ConnectionId filter values from the query and passes them to the registry, and
 * each returned stat becomes one row of five cells in column order.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * virtual table that lists the query stats
 */

class QueryStatsTable extends VirtualTable
{
    public QueryStatsTable() {
        super("sys_querystats");
    }

    @Override
    public void defineColumns() throws Exception {
        columns = new ColumnMeta[5];

        columns[0] = stringColumn(0, "Id", 255);
        columns[1] = stringColumn(1, "Sql", 255);
        columns[2] = dateTimeColumn(2, "StartTime");
        columns[3] = booleanColumn(3, "IsRunning");
        columns[4] = intColumn(4, "AffectedRows");

        super.defineColumns();
    }

    @Override
    public List<DataRow> listRows(DbConnection conn, QueryDefinition dbq, ParameterList params) throws Exception {
        String id = getFilterValue(dbq, "Id", params);
        String connectionName = getFilterValue(dbq, "ConnectionId", params);

        return fetchStats(connectionName, id);
    }

    private List<DataRow> fetchStats(String connectionId, String id) throws Exception
    {
        List results = new ArrayList();

        QueryStat[] stats = QueryStatsRegistry.getStats(connectionId, id);
        for (QueryStat stat : stats)
            results.add(toRow(stat));

        return results;
    }

    private DataRow toRow(QueryStat stat) throws Exception
    {
        ColumnMeta[] colDefs = selectColumns(columns, null);
        HashMap colDefCache = indexColumns(colDefs);

        Vector line_data = new Vector(colDefs.length);
        // The size is set first because Vector.set on an index past the current size throws, and
        // each of the five cells below is set by position.
        line_data.setSize(colDefs.length);

        line_data.set(0, stat.id);
        line_data.set(1, stat.sql);
        // A missing start time stays null instead of being formatted.
        line_data.set(2, stat.startTime == null ? null : stat.startTime.format("yyyy-MM-dd HH:mm:ss"));
        line_data.set(3, stat.running ? "true" : "false");
        // Each cell is text, so the count 42 becomes "42".
        line_data.set(4, stat.affectedRows + "");

        DataRow row = new RecordRow(new Record("", new RowData(
                                    false,
                                    colDefCache,
                                    line_data,
                                    null)), true);

        return row;
    }
}
