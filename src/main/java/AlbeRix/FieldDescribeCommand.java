/*
 * Sends a describeSObject request for one object and turns its result into output rows, one per
 * field. execute builds the request with the session header and namespace, and call posts it and
 * unwraps the SOAP body. execute then reads the result element three times: once for object
 * attributes, once to gather child relationships, and once to emit field rows. The relationship
 * lists are finished before any field row is built, so the Id row can carry them whatever its
 * position.
 */
package AlbeRix;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP describeSObject of the "tableName" input; one row per field (name, type, length, referenceto, ...).
 * The Id field row also carries the child relationships as parallel comma lists (childtables,
 * childtableRelatedFields, relationshipnames). When the context's target is a ColumnSet, it gets the
 * object-level attributes (name, internal, label, queryable, custom, ...).
 */
public class FieldDescribeCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // The tableName input wins over objectname; when both are empty the command fails with code
    // 500 before any request is sent.
    String objectName = StringUtil.firstNonEmpty(context.getString("tableName"), context.getString("objectname"));
    if (StringUtil.isEmpty(objectName))
      throw new AuthException("500", "The input 'tableName' is required.");

    SoapRequestWriter writer = new SoapRequestWriter(context);
    writer.setSessionHeader(SessionUtil.sessionHeaderXml(context));
    writer.setNamespace(SessionUtil.currentNamespace(context));
    writer.startOperation("describeSObject");
    writer.writeElement("sObjectType", objectName);
    // A SOAP fault or a response without a result element surfaces here as AuthException, so the
    // code below always has a result to read.
    Element result = call(context, writer.endRequest(), "describeSObject");

    ColumnSet target = (context.getTarget() instanceof ColumnSet) ? (ColumnSet) context.getTarget() : null;
    // The name the server returns is preferred, and the input name is used only when the response
    // has no name element.
    String apiName = StringUtil.firstNonEmpty(childText(result, "name"), objectName);
    if (target != null)
    {
      for (Node c = result.getFirstChild(); c != null; c = c.getNextSibling())
      {
        // Only leaf elements become attributes; elements with children such as fields or
        // childRelationships are skipped.
        if (c.getNodeType() == Node.ELEMENT_NODE && !SoapClient.hasElementChildren(c))
          target.setAttribute(XPathReader.localName(c), c.getTextContent());
      }
      // Set after the loop, so this value replaces any leaf element that happens to be named
      // internal.
      target.setAttribute("internal", apiName);
      // the Bulk API queries what the SOAP API can query
      target.setAttribute("other:supportsBulk", childText(result, "queryable"));
    }

    StringBuilder childTables = new StringBuilder();
    StringBuilder childFields = new StringBuilder();
    StringBuilder childNames = new StringBuilder();
    StringBuilder cascadeDeletes = new StringBuilder();
    StringBuilder hiddens = new StringBuilder();
    // Relationships without a relationshipName are skipped in every list, which keeps the five
    // lists aligned by position.
    for (Node c = result.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c.getNodeType() != Node.ELEMENT_NODE || !"childRelationships".equals(XPathReader.localName(c)))
        continue;
      String name = childText((Element) c, "relationshipName");
      if (StringUtil.isEmpty(name))
        continue;
      // A comma goes into all five builders together, so two relationships A and B give "A,B" in
      // each list.
      if (childNames.length() > 0)
      {
        childTables.append(",");
        childFields.append(",");
        childNames.append(",");
        cascadeDeletes.append(",");
        hiddens.append(",");
      }
      childTables.append(childText((Element) c, "childSObject"));
      childFields.append(childText((Element) c, "field"));
      childNames.append(name);
      cascadeDeletes.append(childText((Element) c, "cascadeDelete"));
      hiddens.append(childText((Element) c, "deprecatedAndHidden"));
    }

    for (Node c = result.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c.getNodeType() != Node.ELEMENT_NODE || !"fields".equals(XPathReader.localName(c)))
        continue;
      DataRow row = context.getOutputRow();
      // The output row is reused for each field, so it is cleared first and emitted by commitRow
      // at the end of the iteration.
      row.reset(null);
      for (Node f = c.getFirstChild(); f != null; f = f.getNextSibling())
      {
        // of the nested values only the picklist values are kept, as parallel lists
        if (f.getNodeType() == Node.ELEMENT_NODE && !SoapClient.hasElementChildren(f))
          row.add(XPathReader.localName(f), f.getTextContent());
        else if (f.getNodeType() == Node.ELEMENT_NODE && "picklistValues".equals(XPathReader.localName(f)))
        {
          for (String part : new String[] { "value", "label", "active", "defaultValue" })
            row.add("picklist_" + part, childText((Element) f, part));
        }
      }
      // Set after the element values, so it overrides any field element of the same name.
      row.set("objectname", apiName);
      // The type is matched case-insensitively, and only id-typed field rows get the relationship
      // lists.
      if (StringUtil.equalsIgnoreCase(row.get("type"), "id"))
      {
        row.set("childtables", childTables.toString());
        row.set("childtableRelatedFields", childFields.toString());
        row.set("relationshipnames", childNames.toString());
        row.set("cascadeDeletes", cascadeDeletes.toString());
        row.set("deprecatedAndHiddens", hiddens.toString());
      }
      context.commitRow();
    }
  }

  /** Posts the request to the session's server url; the result of the operation's response, or the fault as an error. */
  static Element call(CommandContext context, String request, String operation) throws AuthException
  {
    return call(context, SessionUtil.getServerUrl(context), request, operation);
  }

  static Element call(CommandContext context, String url, String request, String operation) throws AuthException
  {
    String sessionId = SessionUtil.getSessionId(context);
    // Every {0} in the request text is replaced by the XML-escaped session id before posting.
    Document doc = SoapClient.read(SoapClient.exchange(context, url, "text/xml; charset=utf-8",
        request.replace("{0}", StringUtil.escapeXml(sessionId))));
    Element body = SoapClient.child(doc.getDocumentElement(), "Body");
    Element fault = SoapClient.child(body, "Fault");
    if (fault != null)
    {
      String code = childText(fault, "faultcode");
      // An empty fault code becomes SoapException, and the fault string becomes the message.
      throw new AuthException(StringUtil.isEmpty(code) ? "SoapException" : code, childText(fault, "faultstring"));
    }
    Element result = SoapClient.child(SoapClient.child(body, operation + "Response"), "result");
    if (result == null)
      throw new AuthException("SoapException", "The " + operation + " response has no result.");
    return result;
  }

  static String childText(Element parent, String localName)
  {
    Element e = SoapClient.child(parent, localName);
    // Null when the element is absent, which the callers use for their empty checks.
    return (e == null) ? null : e.getTextContent();
  }
}
