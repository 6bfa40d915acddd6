package AlbeRix;

import java.util.ArrayList;

/**
 * The statistics of the queries run in this process.
 */
public final class QueryStatsRegistry {
    private static final ArrayList<QueryStat> stats = new ArrayList<QueryStat>();

    private QueryStatsRegistry() {
    }

    /**
     * Registers a query that starts running on the connection; the caller updates the stat.
     */
    public static synchronized QueryStat start(String connectionId, String id, String sql) {
        QueryStat stat = new QueryStat();
        stat.connectionId = connectionId;
        stat.id = id;
        stat.sql = sql;
        stat.startTime = DateParser.now();
        stat.running = true;
        stats.add(stat);
        return stat;
    }

    /**
     * The statistics of one connection and one query id; a null argument matches all.
     */
    public static synchronized QueryStat[] getStats(String connectionId, String id) {
        ArrayList<QueryStat> found = new ArrayList<QueryStat>();
        for (QueryStat stat : stats) {
            // Ids match case-insensitively; a null argument matches every stat.
            if (connectionId != null && !connectionId.equalsIgnoreCase(stat.connectionId))
                continue;
            if (id != null && !id.equalsIgnoreCase(stat.id))
                continue;
            found.add(stat);
        }
        // The array is new, but the QueryStat objects in it are the registered ones.
        return found.toArray(new QueryStat[found.size()]);
    }
}
