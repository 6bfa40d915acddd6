/*
 * Recognises join conditions that equate two columns directly.
 */
package AlbeRix;

/** Tests on join conditions. */
public class EqualityHelper
{
    /** True for "column = column". */
    public static boolean isEqualityExpression(Expression expr)
    {
        // Logical, parenthesised and other nodes give false, so an AND of two column equalities is
        // not accepted as one.
        if (!(expr instanceof Comparison))
            return false;
        Comparison cmp = (Comparison) expr;
        return cmp.getOperator() == ComparisonOperator.EQUAL
            && cmp.getLeft() instanceof ColumnRef
            && cmp.getRight() instanceof ColumnRef;
    }
}
