/*
 * Pairs two criteria as a UNION or UNION ALL query. The source and the column list come from the
 * first criteria. getLeft and getRight are aliases for getFirst and getSecond, and toString joins
 * the two texts with the keyword.
 */
package AlbeRix;

/** Two queries combined by UNION (ALL). */
public class CompositeCriteria extends QueryDefinition
{
    private final Criteria first;
    private final Criteria second;
    private final boolean all;

    public CompositeCriteria(Criteria first, Criteria second, boolean all)
    {
        this.first = first;
        this.second = second;
        this.all = all;
        // The source is taken from the first criteria alone; when first is null, the source is not
        // set.
        if (first != null)
            setSource(first.getSource());
    }

    public Criteria getFirst()
    {
        return this.first;
    }

    public Criteria getSecond()
    {
        return this.second;
    }

    public Criteria getLeft()
    {
        return this.first;
    }

    public Criteria getRight()
    {
        return this.second;
    }

    @Override
    public ExpressionList<FieldExpression> getColumns()
    {
        // The result columns are those of the first query; the superclass list is used only when
        // first is null.
        return (this.first == null) ? super.getColumns() : this.first.getColumns();
    }

    @Override
    public String toString()
    {
        return this.first + (this.all ? " UNION ALL " : " UNION ") + this.second;
    }
}
