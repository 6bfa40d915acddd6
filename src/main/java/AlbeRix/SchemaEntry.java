package AlbeRix;

/**
 * A catalog/schema name pair, as listed by the metadata calls.
 */
public class SchemaEntry
{
    private String catalog;
    private String schema;

    /**
     * Both values are kept as given, without checks.
     */
    public SchemaEntry(String catalog, String schema)
    {
        this.catalog = catalog;
        this.schema = schema;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public String getSchema()
    {
        return schema;
    }
}
