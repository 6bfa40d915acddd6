package AlbeRix;

/**
 * SOAP convertLead call; outputs one row per lead convert result.
 */
public class ConvertLeadCommand extends SessionUtil implements BatchAware
{
  /**
   * Element names written inside each leadConverts, in this order; input names must match them.
   */
  private static final String[] FIELDS = { "accountId", "contactId", "convertedStatus", "doNotCreateOpportunity", "leadId",
    "opportunityName", "overwriteLeadSource", "ownerId", "sendNotificationEmail" };

  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // one leadConverts per LeadId value; the other inputs go with the value of the same position
    StringBuilder body = new StringBuilder();
    // No LeadId values sends an empty convertLead body.
    for (int i = 0; i < context.getInputCount("LeadId"); i++) {
      body.append("<leadConverts>");
      for (int f = 0; f < FIELDS.length; f++) {
        String value = context.getInputValue(FIELDS[f], i);
        // Empty values are left out rather than sent as empty elements; others are XML-escaped.
        if (!StringUtil.isEmpty(value))
          body.append('<').append(FIELDS[f]).append('>').append(StringUtil.escapeXml(value)).append("</").append(FIELDS[f]).append('>');
      }
      body.append("</leadConverts>");
    }
    sendCall(context, "convertLead", body.toString(), "");
  }
}
