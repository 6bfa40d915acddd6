package AlbeRix;

/** Kind of a parsed statement as the execution engine sees it. */
public enum QueryType
{
    /**
     * The order of constants is their ordinal; any code using ordinal depends on it.
     */
    SELECT,
    INSERT,
    UPDATE,
    DELETE,
    UPSERT,
    DDL,
    OTHER
}
