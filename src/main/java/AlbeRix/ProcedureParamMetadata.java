package AlbeRix;

/**
 * A procedure or function parameter row of the metadata calls.
 */
public class ProcedureParamMetadata {
    public final String procedureName;
    public final StoredProcedureParam param;

    /**
     * Pairs a parameter with the name of its procedure for flat metadata rows.
     */
    public ProcedureParamMetadata(String procedureName, StoredProcedureParam param) {
        this.procedureName = procedureName;
        this.param = param;
    }
}
