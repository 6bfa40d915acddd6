/*
 * A command whose command text is empty. Once set up from the session, it hands its settings and
 * itself to a UserInfoLogin call, and it ignores every row it receives.
 */
package AlbeRix;

public class EmptyValueNode extends BaseCommand implements BatchAware, ContentAware
{
    @Override
    public void execute(final CommandContext session) throws AuthException {
        setup(session);
        session.call(new UserInfoLogin(), settings, this);
    }
    
    @Override
    public String getCommandText() {
        return "";
    }
    
    @Override
    public void processRow(final DataRow row) throws AuthException {
    }
}
