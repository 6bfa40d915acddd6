package AlbeRix;

/**
 * SOAP upsert; one row per record result.
 */
public class UpsertCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // The objectname input names the sObject type sent with the upsert.
    new SessionUtil().sendOperation(context, new SoapRequestWriter(context), "upsert", context.getInput("objectname"));
  }
}
