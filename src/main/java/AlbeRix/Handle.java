package AlbeRix;

/**
 * A handle of an open query of a query handler.
 */
public interface Handle {
}
