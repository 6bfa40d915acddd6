package AlbeRix;

/** Kind of a join between two tables. */
public enum JoinType
{
    /**
     * JoinEntry.isRequired treats only INNER as required.
     */
    INNER,
    LEFT,
    NONE
}
