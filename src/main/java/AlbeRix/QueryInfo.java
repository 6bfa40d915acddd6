package AlbeRix;

/** A parsed statement with the flags it is executed with. */
public class QueryInfo
{
    private final SessionHolder session;
    private final int flags;

    /**
     * Flags are kept as given; QueryRunner passes 0.
     */
    public QueryInfo(SessionHolder session, int flags)
    {
        this.session = session;
        this.flags = flags;
    }

    public SessionHolder getSession()
    {
        return this.session;
    }

    public int getFlags()
    {
        return this.flags;
    }
}
