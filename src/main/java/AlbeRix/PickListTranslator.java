package AlbeRix;

/** Rewrites a statement so that picklist values are read translated. */
public class PickListTranslator
{
    private final ConnectionConfig connection;

    public PickListTranslator(ConnectionConfig connection)
    {
        this.connection = connection;
    }

    public void translate(SessionHolder session) throws Exception
    {
        throw new UnsupportedOperationException();
    }
}
