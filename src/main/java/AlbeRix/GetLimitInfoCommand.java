package AlbeRix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * REST limits resource; one row per limit.
 */
public class GetLimitInfoCommand implements BatchAware
{
  private static final Pattern LIMIT = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\\{\\s*\"Max\"\\s*:\\s*(\\d+)\\s*,\\s*\"Remaining\"\\s*:\\s*(\\d+)");

  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String serverUrl = SessionUtil.getServerUrl(context);
    SessionContext request = new SessionContext(context.getSession(), HttpOptions.fromContext(context));
    request.setUrl(serverUrl.substring(0, serverUrl.indexOf("/Soap/")) + "/data/v" + BulkApiVersion.get(context) + "/limits/");
    request.setAccept("application/json");
    request.setAuthorization("Bearer " + SessionUtil.getSessionId(context));
    HttpConnection connection = new HttpConnection(request);
    String response;
    try {
      response = new ResponseReader().readString(connection);
    } finally {
      connection.close();
    }
    // "Name":{"Max":n,"Remaining":m,...}: Current is what is used of the limit
    Matcher m = LIMIT.matcher(response);
    while (m.find()) {
      long max = Long.parseLong(m.group(2));
      context.setOutput("Type", m.group(1));
      context.setOutput("Limit", "" + max);
      context.setOutput("Current", "" + (max - Long.parseLong(m.group(3))));
      context.commit();
    }
  }
}
