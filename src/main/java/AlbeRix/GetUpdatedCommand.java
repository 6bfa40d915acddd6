package AlbeRix;

/**
 * SOAP getUpdated over a date range; one row per updated record id.
 */
public class GetUpdatedCommand extends SessionUtil implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // Every input is XML-escaped before being placed in the body; result rows are read at /ids.
    sendCall(context, "getUpdated", "<sObjectType>" + StringUtil.escapeXml(context.getInput("objecttype")) + "</sObjectType><startDate>"
      + StringUtil.escapeXml(context.getInput("startdate")) + "</startDate><endDate>" + StringUtil.escapeXml(context.getInput("enddate"))
      + "</endDate>", "/ids");
  }

  /** An ids element is the Id of its row. */
  @Override
  public void handleErrorRow(CommandContext context) throws AuthException
  {
    // Id is copied before ids is removed, so the base handler sees only the Id column.
    context.setOutput("Id", context.getOutputRow().get("ids"));
    context.getOutputRow().remove("ids");
    super.handleErrorRow(context);
  }
}
