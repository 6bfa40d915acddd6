package AlbeRix;

/**
 * The scope of a query that reads a system table.
 */
public interface QueryScope extends DataContext {
}
