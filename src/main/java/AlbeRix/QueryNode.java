package AlbeRix;

/** A statement or table node: its table, name, columns and condition. */
public interface QueryNode
{
    TableRef getTable();

    /** Name of the node's table. */
    String getName();

    String getTableName();

    /**
     * The columns of the node; for a SELECT, its select items.
     */
    ExpressionList<FieldExpression> getColumns();

    /** True when the node's table is a derived table (a sub-select). */
    boolean isDerived();

    /** The condition attached to the node (WHERE, or a table's filter). */
    Expression getExpression();
}
