package AlbeRix;

/** Visitor over the parts of a SQL statement. */
public interface SqlVisitor
{
    void visitColumnRef(Criteria criteria) throws AuthException;

    void visitTableRef(TableRef tableRef) throws AuthException;

    /**
     * visitStatement gets the wrapper, while visitCondition gets a bare Expression.
     */
    void visitStatement(SqlStatement statement) throws AuthException;

    void visitCondition(Expression condition) throws AuthException;

    void visitExpression(SqlExpression expression) throws AuthException;
}
