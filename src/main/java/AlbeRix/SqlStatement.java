package AlbeRix;

/** A statement handed to an SqlVisitor. */
public class SqlStatement
{
    /**
     * The criteria is stored as given; a null one is not rejected.
     */
    private final Criteria statement;

    public SqlStatement(Criteria statement)
    {
        this.statement = statement;
    }
}
