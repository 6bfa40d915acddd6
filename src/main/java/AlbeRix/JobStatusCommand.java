package AlbeRix;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Bulk API v1: reads a job's info and outputs its fields.
 */
public class JobStatusCommand implements BatchAware
{
  static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";

  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // GetJob needs the id input; a plain GET of the job path outputs its jobInfo as one row.
    call(context, required(context, "id", "JobId", "GetJob"), "get", null, null, null);
  }

  /** The input, or the error the procedure gives when it is missing. */
  static String required(CommandContext context, String input, String name, String procedure) throws AuthException
  {
    String value = context.getInput(input);
    // Null and empty inputs alike raise error 300 naming the attribute and the procedure.
    if (StringUtil.isEmpty(value))
      throw ErrorFactory.create("300", "The attribute {0} is required by {1}.", new Object[] { name, procedure });
    return value;
  }

  /** Sets the state of the job in the "id" input (Closed, Aborted) and outputs the job's fields. */
  static void setState(CommandContext context, String state, String procedure) throws AuthException
  {
    // The state is inserted into the XML as given, so it must be a plain state name such as Closed
    // or Aborted.
    call(context, required(context, "id", "JobId", procedure), "post", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"" + NS
      + "\"><state>" + state + "</state></jobInfo>", null, null);
  }

  /**
   * Sends a request to the async job url plus path (body a String or byte[]); the answer's
   * jobInfo or batchInfo, or each batchInfo of a list, becomes an output row of its fields. An
   * error answer is thrown with its exception code and message.
   */
  static Element call(CommandContext context, String path, String method, Object body, String contentType, String headers) throws AuthException
  {
    HttpRequest request = new HttpRequestFactory(context, true, headers).create(SessionUtil.toAsyncJobUrl(SessionUtil.getServerUrl(context)) + path,
      (contentType == null) ? "application/xml; charset=UTF-8" : contentType, null, null);
    // Any body that is not byte[] goes through the String branch, a null body included.
    if (body instanceof byte[])
      request.setBody((byte[])body);
    else
      request.setBody((String)body);
    Document doc;
    try {
      doc = SoapClient.read(request.execute(method));
    } catch (RequestException e) {
      // The answer is parsed as an error document only when its text starts with '<'.
      Element error = (request.getBody() != null) && request.getBody().trim().startsWith("<") ? SoapClient.read(request.getBody()).getDocumentElement() : null;
      // Without an exceptionCode element the answer is no API error, and the original exception is
      // rethrown.
      if ((error == null) || (SoapClient.child(error, "exceptionCode") == null))
        throw e;
      String code = SoapClient.child(error, "exceptionCode").getTextContent();
      throw new AuthException(code, code + ": " + SoapClient.child(error, "exceptionMessage").getTextContent(), e);
    }
    Element root = doc.getDocumentElement();
    // A batchInfoList root yields one row per element child; any other root yields a single row of
    // its own fields.
    boolean list = "batchInfoList".equals(XPathReader.localName(root));
    // For a single root the step sets row to null, so the loop runs exactly once.
    for (Node row = list ? root.getFirstChild() : root; row != null; row = list ? row.getNextSibling() : null) {
      if (row.getNodeType() != Node.ELEMENT_NODE)
        continue;
      for (Node c = row.getFirstChild(); c != null; c = c.getNextSibling()) {
        // Only leaf elements become outputs; children that have element children of their own are
        // skipped.
        if ((c.getNodeType() == Node.ELEMENT_NODE) && !SoapClient.hasElementChildren(c))
          context.setOutput(XPathReader.localName(c), c.getTextContent());
      }
      context.commitRow();
    }
    return root;
  }
}
