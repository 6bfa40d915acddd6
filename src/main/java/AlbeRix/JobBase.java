/*
 * Base for jobs over a fixed column array and optional criteria; subclasses supply prepare and
 * createResult.
 */
package AlbeRix;

/**
 * A job over some columns, optionally restricted by criteria.
 */
abstract class JobBase implements JobInfo {
    protected final JobInfo owner;
    protected final Criteria criteria;
    protected final ColumnMeta[] columns;

    protected JobBase(Criteria criteria, ColumnMeta[] columns) {
        // owner always refers to the job itself.
        this.owner = this;
        this.criteria = criteria;
        this.columns = columns;
    }

    public abstract void prepare();

    public abstract JobResult createResult() throws Exception;
}
