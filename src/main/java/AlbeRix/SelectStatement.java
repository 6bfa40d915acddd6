package AlbeRix;

/** A SELECT statement node. */
public interface SelectStatement extends QueryNode
{
}
