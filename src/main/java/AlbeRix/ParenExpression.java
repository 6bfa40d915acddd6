/*
 * Wraps one inner condition so that printing it adds the surrounding parentheses; the inner node
 * is fixed at construction.
 */
package AlbeRix;

/** A parenthesised condition. */
public class ParenExpression extends ConditionExpression
{
    private final Database inner;

    public ParenExpression(Database inner)
    {
        this.inner = inner;
    }

    public Database getInner()
    {
        return this.inner;
    }

    @Override
    public String toString()
    {
        return "(" + this.inner + ")";
    }
}
