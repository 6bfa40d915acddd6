package AlbeRix;

/** Source details of a prepared statement: the object as written and its API name, its alias and, for relationship queries, the main object and the join tables. */
public class SourceMetadata
{
    public final String objectName;
    public final String sobjectName;
    public final String alias;
    public final String joinTableName;
    public final String joinTables;

    /**
     * All fields are final: a change of source means a new instance.
     */
    public SourceMetadata(String objectName, String sobjectName, String alias, String joinTableName, String joinTables)
    {
        this.objectName = objectName;
        this.sobjectName = sobjectName;
        this.alias = alias;
        this.joinTableName = joinTableName;
        this.joinTables = joinTables;
    }
}
