package AlbeRix;

/**
 * How the batches of a bulk job run.
 */
public enum ConcurrencyMode {
    /**
     * Bulk jobs run their batches in one of these two modes.
     */
    Serial,
    Parallel
}
