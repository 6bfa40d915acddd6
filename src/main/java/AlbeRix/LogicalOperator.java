package AlbeRix;

/** Operator of a logical node; toString gives the SQL/SOQL keyword. */
public enum LogicalOperator
{
    And("AND"),
    Or("OR"),
    /**
     * Prints as an empty string, so it adds no keyword.
     */
    Unknown("");

    private final String keyword;

    LogicalOperator(String keyword)
    {
        this.keyword = keyword;
    }

    @Override
    public String toString()
    {
        return this.keyword;
    }
}
