package AlbeRix;

public class EmptyValueNode extends BaseCommand implements BatchAware, ContentAware
{
    @Override
    public void execute(final ConnectorContext session) throws QueryException2 {
        setup(session);
        session.call(new UserInfoLogin(), settings, this);
    }
    
    @Override
    public String getCommandText() {
        return "";
    }
    
    @Override
    public void processRow(final ResultRow row) throws QueryException2 {
    }
}
