package AlbeRix;

/** What the criteria validator needs to know about the criteria a comparison belongs to. */
public interface FieldExpressionCriteria
{
    /**
     * Implemented by the criteria; the validator only reads these values.
     */
    String getTableName();

    boolean disallowsEmptyValue();

    boolean requiresIdFields();

    boolean isNotIn();

    boolean hasOrOperator();

    int getSubqueryCount();
}
