package AlbeRix;

/**
 * A catalog row of the metadata calls.
 */
public class CatalogMetadata {
    public final String name;

    public CatalogMetadata(String name) {
        // The name is stored as given and cannot change afterwards.
        this.name = name;
    }
}
