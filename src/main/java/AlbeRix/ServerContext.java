package AlbeRix;

/**
 * The provider context of a catalog.
 */
public interface ServerContext {
}
