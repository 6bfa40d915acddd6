package AlbeRix;

/**
 * How an executor runs its statement.
 */
public enum ExecutionMode {
    /**
     * NONE is the only constant, so a switch over this enum has just one case.
     */
    NONE
}
