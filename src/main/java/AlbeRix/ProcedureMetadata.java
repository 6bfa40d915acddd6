/*
 * A mutable holder of a procedure name and its parameters.
 */
package AlbeRix;

/**
 * A procedure or function row of the metadata calls.
 */
public class ProcedureMetadata {
    private String name;
    /**
     * Starts as an empty array, so getParams returns no parameters rather than null until
     * setParams is called.
     */
    private StoredProcedureParam[] params = new StoredProcedureParam[0];

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StoredProcedureParam[] getParams() {
        return params;
    }

    public void setParams(StoredProcedureParam[] params) {
        this.params = params;
    }
}
