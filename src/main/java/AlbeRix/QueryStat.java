package AlbeRix;

/**
 * Statistics of one query run on a connection.
 */
public class QueryStat {
    /**
     * Fields are public and are updated by the caller after QueryStatsRegistry.start.
     */
    public String id;
    public String connectionId;
    public String sql;
    public DateParser startTime;
    public boolean running;
    public long affectedRows;
}
