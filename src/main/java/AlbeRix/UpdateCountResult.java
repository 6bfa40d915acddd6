package AlbeRix;

/**
 * Result of a statement that changes rows: no columns, no rows, only the count.
 */
public class UpdateCountResult implements DataResult {
    private final int updateCount;

    public UpdateCountResult(int updateCount) {
        this.updateCount = updateCount;
    }

    public ColumnMeta[] getColumns() {
        // A new empty array is returned on each call.
        return new ColumnMeta[0];
    }

    public boolean next() {
        // Always false, so callers never reach getValue.
        return false;
    }

    public Object getValue(int index) {
        // Any index throws, since there is never a current row.
        throw new IllegalStateException("An update count result has no rows.");
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setLimit(int limit) {
        // no rows to limit
    }

    public void close() {
        // nothing to release
    }
}
