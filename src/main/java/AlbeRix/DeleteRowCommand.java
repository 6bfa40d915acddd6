package AlbeRix;

/**
 * SOAP delete; one row per record result.
 */
public class DeleteRowCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // The object to delete from is taken from the "objectname" input.
    new SessionUtil().sendOperation(context, new SoapRequestWriter(context), "delete", context.getInput("objectname"));
  }
}
