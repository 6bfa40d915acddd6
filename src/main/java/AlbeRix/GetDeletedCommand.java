package AlbeRix;

/**
 * SOAP getDeleted over a date range; one row per deleted record.
 */
public class GetDeletedCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // ObjectType of the procedure, Table of SYS_DATA
    String type = StringUtil.isEmpty(context.getInput("objecttype")) ? context.getInput("table") : context.getInput("objecttype");
    // Table is read only when ObjectType is empty, and the resulting type goes into the getDeleted
    // call.
    new SessionUtil().sendOperation(context, new SoapRequestWriter(context), "getDeleted", type);
  }
}
