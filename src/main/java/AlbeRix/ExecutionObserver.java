package AlbeRix;

/**
 * Observer handed through with a statement execution.
 */
public interface ExecutionObserver {
}
