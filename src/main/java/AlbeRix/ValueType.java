package AlbeRix;

/** Kind of a literal SQL value. */
public enum ValueType
{
    /**
     * Value uses NULL when no type is given.
     */
    NULL,
    NUMBER,
    STRING,
    BOOLEAN,
    DATETIME
}
