/*
 * Two tree walks over condition nodes. rewrite copies the path down to each node a
 * ReplacementVisitor matches and shares the untouched subtrees; children lists a node's direct
 * operands. They differ in reach: children also lists function arguments and value-list items,
 * while rewrite stops at those nodes.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/** Tree utilities of the SQL expression nodes. */
public class ExpressionUtil
{
    /** Copies the tree under source, replacing the nodes the visitor matches. */
    public static Object rewrite(Object source, Object parent, ReplacementVisitor visitor)
    {
        // Anything that is not a Database node, null included, comes back unchanged, which ends
        // the recursion at leaves.
        if (!(source instanceof Database))
            return source;
        Database node = (Database)source;
        // The match test runs before descending, so the children of a replaced node are never
        // visited.
        if (visitor.matches(node, (Database)parent))
            return visitor.replace(node, (Database)parent);
        if (node instanceof Comparison)
        {
            Comparison c = (Comparison)node;
            Database left = (Database)rewrite(c.getLeft(), node, visitor);
            Database right = (Database)rewrite(c.getRight(), node, visitor);
            // Unchanged children mean the same node is returned, which lets each parent above skip
            // rebuilding too.
            if (left == c.getLeft() && right == c.getRight())
                return node;
            // An InComparison is rebuilt as such but without operator flags; other comparisons
            // keep theirs.
            return (node instanceof InComparison) ? new InComparison(left, c.getOperator(), right)
                : new Comparison(left, c.getOperator(), c.getOperatorFlags(), right);
        }
        if (node instanceof LogicalExpression)
        {
            LogicalExpression l = (LogicalExpression)node;
            Object left = rewrite(l.getLeft(), node, visitor);
            Object right = rewrite(l.getRight(), node, visitor);
            if (left == l.getLeft() && right == l.getRight())
                return node;
            return new LogicalExpression((ConditionExpression)left, l.getOperator(), (ConditionExpression)right);
        }
        if (node instanceof UnaryExpression)
        {
            Object operand = rewrite(((UnaryExpression)node).getOperand(), node, visitor);
            return (operand == ((UnaryExpression)node).getOperand()) ? node : new UnaryExpression(((UnaryExpression)node).getOperator(), (Database)operand);
        }
        if (node instanceof ParenExpression)
        {
            Object inner = rewrite(((ParenExpression)node).getInner(), node, visitor);
            return (inner == ((ParenExpression)node).getInner()) ? node : new ParenExpression((Database)inner);
        }
        // Function calls, value lists and all other node kinds are returned as they are, without
        // visiting their operands.
        return node;
    }

    /** Puts the replacement in the place of target: the node that now stands there. */
    public static Object replace(Object target, Object replacement)
    {
        // A null replacement keeps the target, so callers can pass null to mean no change.
        return (replacement == null) ? target : replacement;
    }

    /** The operand nodes directly under node. */
    public static List<Database> children(Database node)
    {
        // A fresh list on each call; a node of any kind not handled below yields an empty one.
        List<Database> children = new ArrayList<Database>();
        if (node instanceof Comparison)
        {
            children.add(((Comparison)node).getLeft());
            children.add(((Comparison)node).getRight());
        }
        else if (node instanceof LogicalExpression)
        {
            children.add(((LogicalExpression)node).getLeft());
            children.add(((LogicalExpression)node).getRight());
        }
        else if (node instanceof UnaryExpression)
            children.add(((UnaryExpression)node).getOperand());
        else if (node instanceof ParenExpression)
            children.add(((ParenExpression)node).getInner());
        else if (node instanceof FunctionExpression)
            children.addAll(((FunctionExpression)node).getArguments());
        else if (node instanceof ValueList)
            for (Database value : ((ValueList)node).getValues())
                children.add(value);
        return children;
    }
}
