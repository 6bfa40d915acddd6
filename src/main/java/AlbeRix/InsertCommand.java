package AlbeRix;

/**
 * SOAP create: the "soapbody" input, or the object and new:* fields, or XMLBatchContent; one
 * row per record result (id, success, created, errors_statuscode, errors_message).
 */
public class InsertCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // The "add" operation targets the object named by the objectname input.
    new SessionUtil().sendOperation(context, new SoapRequestWriter(context), "add", context.getInput("objectname"));
  }
}
