package AlbeRix;

/** A condition: comparison, AND/OR, NOT or parenthesised condition. */
public abstract class ConditionExpression extends Expression
{
}
