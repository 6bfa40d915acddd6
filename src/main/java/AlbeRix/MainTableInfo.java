/*
 * Keeps the table name, alias, aliasing flag and connection of a relationship query's main table.
 * getName returns the same value as getTable; getResolvedName hands the aliasing flag, connection
 * and table to BaseCommand.resolveObjectName.
 */
package AlbeRix;

/** The main table of a relationship query. */
public class MainTableInfo
{
    private final String table;
    private final String alias;
    private final boolean aliasing;
    private final ConnectionConfig connection;

    public MainTableInfo(String table, String alias, boolean aliasing, ConnectionConfig connection)
    {
        this.table = table;
        this.alias = alias;
        this.aliasing = aliasing;
        this.connection = connection;
    }

    public String getTable()
    {
        return this.table;
    }

    public String getAlias()
    {
        return this.alias;
    }

    public String getName()
    {
        return this.table;
    }

    /** API name of the table. */
    public String getResolvedName()
    {
        return BaseCommand.resolveObjectName(this.aliasing, this.connection, this.table);
    }
}
