/*
 * Rewriting works bottom-up and copies only on change: a parent is rebuilt only when a child
 * reference differs. Function arguments and value lists are overwritten in place, so callers may
 * see both new nodes and mutated existing ones.
 */
package AlbeRix;

/**
 * Rewrites the expressions of a statement: the WHERE condition and the arguments of the
 * functions in the select list. Subclasses replace single nodes and hand the rest to
 * rewriteExpression, which rebuilds a node whose children changed.
 */
public class ExpressionRewriter {
    /**
     * Children are rewritten first, and identity (!=) decides whether anything changed, so a
     * subclass that returns the same instance causes no copy. Example: in a = b, if b becomes c, a
     * new Comparison(a, =, flags, c) is returned.
     */
    protected Database rewriteExpression(Database expression) throws Exception {
        if (expression instanceof Comparison) {
            Comparison comparison = (Comparison)expression;
            Database left = rewrite(comparison.getLeft());
            Database right = rewrite(comparison.getRight());
            if (left != comparison.getLeft() || right != comparison.getRight())
                return new Comparison(left, comparison.getOperator(), comparison.getOperatorFlags(), right);
        } else if (expression instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression)expression;
            Database left = rewrite(logical.getLeft());
            Database right = rewrite(logical.getRight());
            // If either rewritten side is no longer a ConditionExpression, the original node is
            // kept and the rewritten children are discarded.
            if ((left != logical.getLeft() || right != logical.getRight())
                    && left instanceof ConditionExpression && right instanceof ConditionExpression)
                return new LogicalExpression((ConditionExpression)left, logical.getOperator(), (ConditionExpression)right);
        } else if (expression instanceof ParenExpression) {
            ParenExpression paren = (ParenExpression)expression;
            Database inner = rewrite(paren.getInner());
            if (inner != paren.getInner())
                return new ParenExpression(inner);
        } else if (expression instanceof FunctionExpression) {
            // Function arguments are replaced inside the existing list, so the same
            // FunctionExpression is returned but altered.
            rewriteList(((FunctionExpression)expression).getArguments());
        } else if (expression instanceof ValueList) {
            Database[] values = ((ValueList)expression).getValues();
            for (int i = 0; values != null && i < values.length; i++)
                values[i] = rewrite(values[i]);
        }
        return expression;
    }

    public void rewriteStatement(SessionHolder statement) throws Exception {
        Criteria criteria = statement.getStatement();
        // For a CREATE TABLE statement it is the embedded select that gets rewritten; a null
        // statement or select ends the pass.
        if (criteria instanceof CreateTableStatement)
            criteria = ((CreateTableStatement)criteria).getSelect();
        if (criteria == null)
            return;
        if (criteria.getCondition() != null) {
            Database condition = rewrite(criteria.getCondition());
            // A rewritten condition that is not an Expression is dropped, and the old condition
            // stays in place.
            if (condition instanceof Expression)
                criteria.setCondition((Expression)condition);
        }
        if (criteria.getColumns() != null) {
            for (FieldExpression column : criteria.getColumns()) {
                if (column instanceof FunctionExpression)
                    rewriteList(((FunctionExpression)column).getArguments());
            }
        }
    }

    private Database rewrite(Database expression) throws Exception {
        return expression == null ? null : rewriteExpression(expression);
    }

    private void rewriteList(ExpressionList<Database> list) throws Exception {
        for (int i = 0; list != null && i < list.size(); i++)
            list.set(i, rewrite(list.get(i)));
    }
}
