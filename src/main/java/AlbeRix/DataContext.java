package AlbeRix;

/**
 * The context a system table is read in.
 */
public interface DataContext {
}
