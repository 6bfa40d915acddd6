package AlbeRix;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the OrderItemsRest table through the REST order items resource.
 */
public class OrderItemsHandler implements BatchAware
{
  /** The items of the order named by the statement's OrderId, page by page, one row each. */
  public void execute(CommandContext context) throws AuthException
  {
    // The statement must carry OrderId; its value goes into the resource path unchanged.
    SessionHolder query = (SessionHolder) context.getAttribute("query");
    String orderId = FieldUtils.getOption((Database) query.getStatement().getCondition(), "OrderId");
    // Without an order id there is no resource to read, so the query is refused before any request
    // is sent.
    if (StringUtil.isEmpty(orderId))
      throw new MalformedQueryException("500", new String[] { "OrderId" });
    String url = CreateJobV2Command.dataUrl(context, "sobjects/Order/" + orderId + "/OrderItems");
    while (url != null) {
      // Each page is a JSON object with "records" and, while more remain, "nextRecordsUrl".
      Map page = (Map) JsonResultParser.readJson(CreateJobV2Command.send(context, "GET", url, null, null));
      for (Object record : (List) page.get("records")) {
        Iterator fields = ((Map) record).entrySet().iterator();
        while (fields.hasNext()) {
          Map.Entry field = (Map.Entry) fields.next();
          // the record's attributes (type, url) are no column
          if (!(field.getValue() instanceof Map))
            context.setOutput((String) field.getKey(), (String) field.getValue());
        }
        // One row per record, committed after all of its scalar fields are set.
        context.commitRow();
      }
      // a further page is named by nextRecordsUrl, a path on the same host
      String next = (String) page.get("nextRecordsUrl");
      // The next path is joined to the scheme and host of the current url, the part before
      // "/services/". A missing nextRecordsUrl ends the loop.
      url = (next == null) ? null : url.substring(0, url.indexOf("/services/")) + next;
    }
  }
}
