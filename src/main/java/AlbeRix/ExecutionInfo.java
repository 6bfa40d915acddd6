package AlbeRix;

/**
 * Information a source keeps about a prepared statement.
 */
public interface ExecutionInfo {
}
