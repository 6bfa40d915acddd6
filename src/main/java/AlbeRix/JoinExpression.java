package AlbeRix;

/** A join of a table: the joined table, the join kind and the ON condition. */
public class JoinExpression extends Database
{
    private final TableRef table;
    private final JoinType joinType;
    private final Expression condition;

    public JoinExpression(TableRef table, JoinType joinType, Expression condition)
    {
        this.table = table;
        this.joinType = joinType;
        this.condition = condition;
    }

    /** The joined table. */
    public TableRef getTable()
    {
        return this.table;
    }

    /** The joined source (the same table; it may carry further joins). */
    public TableRef getSource()
    {
        // Same object as getTable.
        return this.table;
    }

    public JoinType getJoinType()
    {
        return this.joinType;
    }

    public Expression getCondition()
    {
        return this.condition;
    }

    @Override
    public String toString()
    {
        // INNER and NONE both print as plain JOIN; only LEFT is marked. A null condition drops the
        // ON part.
        String kind = (this.joinType == JoinType.LEFT) ? "LEFT JOIN " : "JOIN ";
        String s = kind + this.table;
        return (this.condition == null) ? s : s + " ON " + this.condition;
    }
}
