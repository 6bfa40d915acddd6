package AlbeRix;

/**
 * The connection a system table is read on.
 */
public interface DbConnection extends DataContext {
}
