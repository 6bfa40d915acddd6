package AlbeRix;

/** Tree utilities of the SQL expression nodes. */
public class ExpressionUtil
{
    /** Copies the tree under source, replacing the nodes the visitor matches. */
    public static Object rewrite(Object source, Object parent, ReplacementVisitor visitor)
    {
        throw new UnsupportedOperationException();
    }

    /** Puts the replacement in the place of target. */
    public static Object replace(Object target, Object replacement)
    {
        throw new UnsupportedOperationException();
    }
}
