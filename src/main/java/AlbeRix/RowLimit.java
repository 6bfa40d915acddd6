package AlbeRix;

/** How many values of an IN list (or of a comparison) the source accepts for one column. */
public class RowLimit
{
    public enum Level
    {
        Ultimate,
        EvaluativeIn,
        RestrictedIn
    }

    private final Level level;
    private final int limit;

    public RowLimit(Level level, int limit)
    {
        this.level = level;
        this.limit = limit;
    }

    public Level getLevel()
    {
        return this.level;
    }

    /** -1 means no limit. */
    public int getLimit()
    {
        return this.limit;
    }
}
