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

    /**
     * Takes the level together with the number of values it allows.
     */
    public RowLimit(Level level, int limit)
    {
    }
}
