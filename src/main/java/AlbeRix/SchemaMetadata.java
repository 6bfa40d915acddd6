package AlbeRix;

/**
 * A schema row of the metadata calls.
 */
public class SchemaMetadata {
    public final String catalog;
    public final String name;

    /**
     * Both fields are final and are set once, as given.
     */
    public SchemaMetadata(String catalog, String name) {
        this.catalog = catalog;
        this.name = name;
    }
}
