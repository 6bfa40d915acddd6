package AlbeRix;

/**
 * A catalog row of the metadata calls.
 */
public class CatalogMetadata {
}
