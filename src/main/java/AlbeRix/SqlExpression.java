package AlbeRix;

/** Any node of the SQL tree that can stand in a select list or an expression. */
public interface SqlExpression
{
}
