/*
 * Immutable holder tying a session to analysis flags, parameters and a context; every field is set
 * once in the constructor and the class has no getters.
 */
package AlbeRix;

/** A parsed statement with its analysis flags and parameters. */
public class QueryAnalysisInfo
{
    private final SessionHolder session;
    private final int flags;
    private final Object parameters;
    private final Object context;

    public QueryAnalysisInfo(SessionHolder session, int flags, Object parameters, Object context)
    {
        this.session = session;
        this.flags = flags;
        this.parameters = parameters;
        this.context = context;
    }
}
