/*
 * Passes another DataResult through but ends it after limit rows; columns, values, update count
 * and close go straight to the inner result.
 */
package AlbeRix;

/**
 * Stops a result after a number of rows; a negative limit means no limit.
 */
public class LimitedResult implements DataResult {
    protected final DataResult inner;
    protected int limit;
    protected int count;

    public LimitedResult(DataResult inner, int limit) {
        this.inner = inner;
        this.limit = limit;
    }

    public ColumnMeta[] getColumns() {
        return inner.getColumns();
    }

    public boolean next() throws Exception {
        // The limit is checked before inner.next(), so no row past it is fetched: with limit 2 the
        // third call returns false without touching inner. count never resets, so a setLimit at or
        // below it ends the result at once.
        if (limit >= 0 && count >= limit)
            return false;
        if (!inner.next())
            return false;
        count++;
        return true;
    }

    public Object getValue(int index) throws Exception {
        return inner.getValue(index);
    }

    public int getUpdateCount() {
        return inner.getUpdateCount();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void close() throws Exception {
        inner.close();
    }
}
