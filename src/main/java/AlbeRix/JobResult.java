/*
 * Holds a result's owning job, the criteria it came from and its column metadata, all fixed at
 * construction.
 */
package AlbeRix;

/**
 * The result a job creates.
 */
public class JobResult {
    protected final JobInfo owner;
    protected final Criteria criteria;
    protected final ColumnMeta[] columns;

    public JobResult(JobInfo owner, Criteria criteria, ColumnMeta[] columns) {
        this.owner = owner;
        this.criteria = criteria;
        this.columns = columns;
    }
}
