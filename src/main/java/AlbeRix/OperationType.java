package AlbeRix;

/** Statement kind of a parsed query, as the Salesforce commands see it. */
public enum OperationType
{
    /**
     * Constant order fixes ordinal(), so reordering changes any ordinal-based comparison.
     */
    UNKNOWN,
    SELECT,
    INSERT,
    UPDATE,
    UPSERT,
    DELETE,
    CREATEVIEW,
    ALTERVIEW
}
