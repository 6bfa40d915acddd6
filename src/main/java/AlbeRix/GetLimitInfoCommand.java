package AlbeRix;

import java.util.Map;

/**
 * REST limits resource; one row per limit.
 */
public class GetLimitInfoCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    Map limits = (Map) JsonResultParser.readJson(CreateJobV2Command.send(context, "GET", CreateJobV2Command.dataUrl(context, "limits/"), null, null));
    // "Name":{"Max":n,"Remaining":m,...}: Current is what is used of the limit
    for (Object name : limits.keySet()) {
      Map limit = (Map) limits.get(name);
      // Max and Remaining are cast to String before parsing; a value of any other type fails the
      // cast.
      long max = Long.parseLong((String) limit.get("Max"));
      context.setOutput("Type", (String) name);
      context.setOutput("Limit", "" + max);
      // Example: Max 15000 and Remaining 14000 give Current 1000.
      context.setOutput("Current", "" + (max - Long.parseLong((String) limit.get("Remaining"))));
      // Each limit is committed as its own row.
      context.commit();
    }
  }
}
