package AlbeRix;

/** A statement handed to the connection's query evaluator. */
public class EvaluationTask
{
    private final ConnectionConfig connection;
    private final QueryAnalysisInfo info;

    /**
     * Holds the connection and the analysis of the statement as given; neither is checked for
     * null.
     */
    public EvaluationTask(ConnectionConfig connection, QueryAnalysisInfo info)
    {
        this.connection = connection;
        this.info = info;
    }
}
