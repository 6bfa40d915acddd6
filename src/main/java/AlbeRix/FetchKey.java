package AlbeRix;

/**
 * The key a query handler fetches by.
 */
public interface FetchKey {
}
