package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a decomposed plan and holds the rows it produces.
 */
public class ResultBuilder implements DataResult {
    private final ExecModel model;
    private ColumnMeta[] columns = new ColumnMeta[0];
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private int position = -1;
    private int limit = -1;
    /**
     * Stays -1 here: this result holds rows, not an update count.
     */
    private int updateCount = -1;

    public ResultBuilder(ExecModel model) {
        this.model = model;
    }

    /** Rows held in memory (the catalog calls of the JDBC metadata): text columns unless named in intColumns. */
    public ResultBuilder(String[] names, String intColumns, List<Object[]> rows) {
        this((ExecModel) null);
        this.columns = new ColumnMeta[names.length];
        for (int i = 0; i < names.length; i++)
            this.columns[i] = new ColumnMeta(names[i], (" " + intColumns + " ").contains(" " + names[i] + " ") ? java.sql.Types.INTEGER : java.sql.Types.VARCHAR, 0);
        this.rows.addAll(rows);
    }

    /** Runs the query on the client side; limit > 0 caps the rows. */
    public void build(StatementContext stmt, int limit, RecursiveEvaluator evaluator) throws Exception {
        this.columns = evaluator.run(stmt, model, rows);
        // Zero or negative means no cap, stored as -1.
        this.limit = limit > 0 ? limit : -1;
    }

    public ColumnMeta[] getColumns() {
        return columns;
    }

    public boolean next() {
        // With limit 10, the 11th call returns false even when more rows are held.
        if (limit >= 0 && position + 1 >= limit)
            return false;
        if (position + 1 >= rows.size())
            return false;
        position++;
        return true;
    }

    public Object getValue(int index) {
        // Before the first next() and after close() there is no current row.
        if (position < 0 || position >= rows.size())
            throw new IllegalStateException("No current row.");
        return rows.get(position)[index];
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void close() {
        // Rows are dropped, so a later next() returns false.
        rows.clear();
        position = -1;
    }
}
