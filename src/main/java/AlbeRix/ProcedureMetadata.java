package AlbeRix;

/**
 * A procedure or function row of the metadata calls.
 */
public class ProcedureMetadata {
    private StoredProcedureParam[] params = new StoredProcedureParam[0];

    public StoredProcedureParam[] getParams() {
        return params;
    }

    public void setParams(StoredProcedureParam[] params) {
        this.params = params;
    }
}
