package AlbeRix;

/** What a function sees while it is evaluated: the connection options, a comparer and the session. */
public interface EvalContext
{
    ConnectionConfig getOptions();

    /**
     * The comparer; a null operand gives null rather than false, as ExpressionEvaluator states.
     */
    ExpressionEvaluator getEvaluator();

    ConnectionConfig getSession();
}
