package AlbeRix;

public interface RowSource
{
    /**
     * Prepares the source before rows are fetched.
     */
    public void initialize () throws Exception;

    /**
     * Callers must call initialize before fetchRows.
     */
    public java.util.List<DataRow> fetchRows () throws Exception;
}
