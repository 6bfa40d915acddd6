package AlbeRix;

/**
 * SOAP queryMore of the "querylocator" input: the next page of an earlier query, one row per
 * record, the following locator as rows@next.
 */
public class QueryLocatorCursor extends FetchCommand
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String locator = context.getInput("querylocator");
    // A missing or empty locator fails before any request is sent.
    if (StringUtil.isEmpty(locator))
      throw new AuthException("Salesforce", "The input 'querylocator' is required.");
    // The locator is XML-escaped because it is placed inside the SOAP body.
    sendPage(context, "queryMore", "<queryLocator>" + StringUtil.escapeXml(locator) + "</queryLocator>");
  }
}
