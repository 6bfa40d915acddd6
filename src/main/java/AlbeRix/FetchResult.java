package AlbeRix;

/**
 * The result of a job that fetches every row of its columns.
 */
public class FetchResult extends JobResult {
    /**
     * Only passes its arguments on; a fetch result adds no state of its own.
     */
    public FetchResult(JobInfo owner, Criteria criteria, ColumnMeta[] columns) {
        super(owner, criteria, columns);
    }
}
