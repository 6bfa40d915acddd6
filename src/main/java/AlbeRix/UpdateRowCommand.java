package AlbeRix;

/**
 * SOAP update; one row per record result.
 */
public class UpdateRowCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // The record type comes from the "objectname" input.
    new SessionUtil().sendOperation(context, new SoapRequestWriter(context), "update", context.getInput("objectname"));
  }
}
