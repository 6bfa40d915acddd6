package AlbeRix;

/**
 * Options of opening a query handler.
 */
public interface OpenOptions {
}
