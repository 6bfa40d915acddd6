package AlbeRix;

/**
 * An index row of the metadata calls.
 */
public class IndexMetadata {
}
