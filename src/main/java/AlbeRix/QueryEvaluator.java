package AlbeRix;

/** Asks the engine how much of a statement the source can run. */
public class QueryEvaluator
{
    public QueryResult evaluate(EvaluationTask task) throws Exception
    {
        // Always throws; no evaluation is done here.
        throw new UnsupportedOperationException();
    }
}
