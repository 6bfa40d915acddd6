package AlbeRix;

/** A statement to prepare, with its prepare mode. */
public class ParamSpec
{
    private final SessionHolder query;
    /**
     * The mode is held as given and not checked here.
     */
    private final int mode;

    public ParamSpec(SessionHolder query, int mode)
    {
        this.query = query;
        this.mode = mode;
    }

    public SessionHolder getQuery()
    {
        return this.query;
    }

    public int getMode()
    {
        return this.mode;
    }
}
