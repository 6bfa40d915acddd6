/*
 * Lists the comparison operators and the SOQL symbol each one's toString returns. IS and IS_NOT
 * reuse "=" and "!=", and CONTAINS is written as INCLUDES.
 */
package AlbeRix;

/** Comparison operators of a condition; toString gives the SOQL symbol. */
public enum ComparisonOperator
{
    EQUAL("="),
    NOT_EQUAL("!="),
    BIGGER(">"),
    BIGGER_EQUAL(">="),
    SMALLER("<"),
    SMALLER_EQUAL("<="),
    LIKE("LIKE"),
    IN("IN"),
    NOT_IN("NOT IN"),
    IS("="),
    IS_NOT("!="),
    CONTAINS("INCLUDES");

    private final String symbol;

    ComparisonOperator(String symbol)
    {
        this.symbol = symbol;
    }

    @Override
    public String toString()
    {
        return this.symbol;
    }
}
