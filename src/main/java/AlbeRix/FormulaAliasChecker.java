package AlbeRix;

/** Checks that formula columns of a statement carry usable aliases. */
public class FormulaAliasChecker
{
    public void check(SessionHolder session) throws Exception
    {
        throw new UnsupportedOperationException();
    }
}
