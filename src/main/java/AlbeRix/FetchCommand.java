package AlbeRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP query/queryAll (ArchiveMode) of the "query" input; one row per record, the next page locator as rows@next.
 *
 * Rows: a field is named as in the record (Name); a field of a parent reached by a relationship
 * is named by its path (Account.Name). In a relationship query (IsJoin) the names are those of the
 * joined tables, alias.field, from JoinTables ("Contact=c,Account=a"), and the records of a child
 * relationship are joined to their parent row. Aliases of expressions (aliasmapping
 * "expr0=total;...") rename the fields they name; null values are left out of the row.
 */
public class FetchCommand implements BatchAware
{
  /** The context attribute holding the locator of the next page; absent after the last page. */
  public static final String NEXT_PAGE = "rows@next";

  private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

  private HashMap<String, String> aliasMap;
  private HashMap<String, String> joinAliases;
  private boolean innerChildJoin;
  private boolean passthrough;

  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String soql = context.getInput("query");
    // A missing or empty query is rejected before any call is made.
    if (StringUtil.isEmpty(soql))
      throw new AuthException("Salesforce", "The input 'query' is required.");
    // Only a true ArchiveMode selects queryAll, which also returns deleted and archived records; a
    // missing value means query.
    String operation = StringUtil.toBoolean(context.getInput("ArchiveMode"), false) ? "queryAll" : "query";
    // The query is escaped because it is placed inside XML.
    sendPage(context, operation, "<queryString>" + StringUtil.escapeXml(soql) + "</queryString>");
  }

  /** Sends the call, emits one row per record and publishes the locator of the following page. */
  protected void sendPage(CommandContext context, String operation, String body) throws AuthException
  {
    // Settings are read again for every page, so aliases and joins follow the inputs of the
    // current call.
    readSettings(context);
    String namespace = SessionUtil.currentNamespace(context);
    String serverUrl = SessionUtil.getServerUrl(context);
    StringBuilder header = new StringBuilder();
    header.append("<SessionHeader xmlns=\"").append(namespace).append("\"><sessionId>")
      .append(StringUtil.escapeXml(SessionUtil.getSessionId(context))).append("</sessionId></SessionHeader>");
    // QueryOptions is sent only when a batch size is given; otherwise the server's default page
    // size applies.
    if (!StringUtil.isEmpty(context.getInput("batchsize")))
      header.append("<QueryOptions xmlns=\"").append(namespace).append("\"><batchSize>")
        .append(StringUtil.escapeXml(context.getInput("batchsize"))).append("</batchSize></QueryOptions>");
    if (!StringUtil.isEmpty(context.getInput("calloptionsclient")))
      header.append(SessionUtil.callOptionsXml(context, context.getInput("calloptionsclient")));

    SoapRequestWriter writer = new SoapRequestWriter(context);
    writer.setNamespace(namespace);
    writer.startOperation(operation);
    writer.setBody(body);
    writer.setSessionHeader(header.toString());
    writer.end();

    XPathReader response = new XPathReader(null, this);
    response.load(SoapClient.exchange(context, serverUrl, "text/xml; charset=utf-8", writer.build()));
    // A SOAP fault becomes an exception before any result is read.
    Element fault = response.find("/Envelope/Body/Fault");
    if (fault != null) {
      String code = text(SoapClient.child(fault, "faultcode"));
      String message = text(SoapClient.child(fault, "faultstring"));
      // "[sf:INVALID_FIELD] INVALID_FIELD: ..." as the callers match Salesforce errors
      throw new AuthException(StringUtil.isEmpty(code) ? "SoapException" : code, "[" + code + "] " + message);
    }
    // The result is named after the operation: queryResponse or queryAllResponse.
    Element result = response.find("/Envelope/Body/" + operation + "Response/result");
    if (result == null)
      throw new AuthException("SoapException", "The " + operation + " response has no result.");

    // Cleared before the rows are emitted, so the last page leaves no locator from an earlier
    // page.
    context.setAttribute(NEXT_PAGE, null);
    String repeatPath = context.getInput("RepeatElementPath");
    if (this.passthrough && SessionUtil.buildPassthroughInput(context).isBasicCount()) {
      // a pass-through COUNT() is one row, the size of the result
      DataRow row = new DataRow();
      row.set("COUNT", text(SoapClient.child(result, "size")));
      commit(context, row);
    } else if (!StringUtil.isEmpty(repeatPath)) {
      // the result itself is the row (COUNT() gives only its size)
      Element repeat = response.find(repeatPath.replace("/queryResponse/", "/" + operation + "Response/"));
      if (repeat != null)
        emitRecord(context, repeat);
    } else {
      // Only direct records children become rows; size, done and queryLocator are skipped.
      for (Node c = result.getFirstChild(); c != null; c = c.getNextSibling()) {
        if (c.getNodeType() == Node.ELEMENT_NODE && XPathReader.localName(c).equals("records"))
          emitRecord(context, (Element) c);
      }
    }
    // A missing done counts as true, so a missing element ends the paging.
    if (!StringUtil.toBoolean(text(SoapClient.child(result, "done")), true)) {
      String locator = text(SoapClient.child(result, "queryLocator"));
      // A page that is not done but carries no locator publishes nothing.
      if (!StringUtil.isEmpty(locator))
        context.setAttribute(NEXT_PAGE, locator);
    }
  }

  private void readSettings(CommandContext context)
  {
    this.passthrough = StringUtil.toBoolean(context.getInput("querypassthrough"), false);
    // Rebuilt on every call. Keys are lower-cased and values kept as written:
    // "expr0=total;expr1=n" maps expr0 to total and expr1 to n.
    this.aliasMap = new HashMap<String, String>();
    String aliases = context.getInput("aliasmapping");
    if (!StringUtil.isEmpty(aliases)) {
      for (String pair : aliases.split(";")) {
        int eq = pair.indexOf('=');
        // A pair with no '=', or with nothing before it, is skipped.
        if (eq > 0)
          this.aliasMap.put(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
      }
    }
    // Reset so that a call that is not a join does not keep the aliases of an earlier join call.
    this.joinAliases = null;
    if (StringUtil.toBoolean(context.getInput("IsJoin"), false)) {
      this.joinAliases = new HashMap<String, String>();
      String joins = context.getInput("JoinTables");
      // A missing JoinTables gives an empty map, not an error.
      String[] entries = StringUtil.isEmpty(joins) ? new String[0] : joins.split(",");
      for (int i = 0; i < entries.length; i++) {
        int eq = entries[i].indexOf('=');
        if (eq <= 0)
          continue;
        String name = entries[i].substring(0, eq).trim();
        String alias = entries[i].substring(eq + 1).trim();
        // Example: "Contacts=Contact||c" gives table Contact and alias c, stored as contacts -> c.
        int bars = alias.indexOf("||");
        // Without "||", an empty alias falls back to the name itself.
        String table = name;
        if (bars >= 0) {
          // child relationship: relationship=table||alias
          table = alias.substring(0, bars);
          alias = alias.substring(bars + 2);
        }
        // the main object (by its name) and the relationships (by theirs)
        this.joinAliases.put(name.toLowerCase(), StringUtil.isEmpty(alias) ? table : alias);
      }
      // Read only for joins; decides whether a parent with no child records still gives a row.
      this.innerChildJoin = StringUtil.toBoolean(context.getInput("IsC2pInnerJoin"), false);
    }
  }

  /** Emits the rows of one record: one, or one per record of a joined child relationship. */
  private void emitRecord(CommandContext context, Element record) throws AuthException
  {
    DataRow row = new DataRow();
    List<Element> children = new ArrayList<Element>();
    // The type is looked up in lower case like the keys; with no entry the top fields get no
    // prefix.
    String mainAlias = (this.joinAliases != null) ? this.joinAliases.get(recordType(record).toLowerCase()) : null;
    String prefix = (mainAlias != null) ? mainAlias + "." : "";
    // top is true only here, so the aliasmapping renames apply to fields of the record itself.
    addFields(record, prefix, true, row, children);
    // With no joined child relationship a record gives exactly one row.
    if (children.isEmpty()) {
      commit(context, row);
      return;
    }
    boolean emitted = false;
    for (Element childResult : children) {
      String name = XPathReader.localName(childResult);
      // a pass-through query names the fields of a child Contacts_LastName, as its columns
      String childPrefix = this.passthrough ? name + "_" : joinAlias(name) + ".";
      for (Node c = childResult.getFirstChild(); c != null; c = c.getNextSibling()) {
        if (c.getNodeType() != Node.ELEMENT_NODE || !XPathReader.localName(c).equals("records"))
          continue;
        // Each child row starts from a copy of the parent, so fields of one child cannot leak into
        // the next.
        DataRow joined = copy(row);
        // Child relationships nested in a child go into a throwaway list and are not joined.
        addFields((Element) c, childPrefix, false, joined, new ArrayList<Element>());
        commit(context, joined);
        emitted = true;
      }
    }
    // an outer join keeps the parent without children
    if (!emitted && !this.innerChildJoin)
      commit(context, row);
  }

  private void addFields(Element parent, String prefix, boolean top, DataRow row, List<Element> children)
  {
    // A partner sObject carries its object name in a type element, which is not a field.
    boolean partner = "sObject".equals(XPathReader.localName(xsiType(parent)));
    for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() != Node.ELEMENT_NODE)
        continue;
      Element e = (Element) c;
      String name = XPathReader.localName(e);
      // Nil fields are skipped, so null values never become columns.
      if (isNil(e) || (partner && name.equals("type")))
        continue;
      // A child relationship is recognised by xsi:type QueryResult or by a done child element.
      if ("QueryResult".equals(XPathReader.localName(xsiType(e))) || SoapClient.child(e, "done") != null) {
        // a child relationship: joined when the query joins it or passes it through
        if (this.passthrough || this.joinAliases != null && this.joinAliases.containsKey(name.toLowerCase()))
          children.add(e);
        continue;
      }
      // A field with child elements is a parent reached by a relationship, and its fields are
      // flattened: Account/Name gives Account.Name, or a.Name when Account has join alias a.
      if (SoapClient.hasElementChildren(e)) {
        String alias = (this.joinAliases != null) ? this.joinAliases.get(name.toLowerCase()) : null;
        // a pass-through query names the fields of a parent Owner_Name, as its columns
        addFields(e, (alias != null) ? alias + "." : prefix + name + (this.passthrough ? "_" : "."), false, row, children);
        continue;
      }
      String column = prefix + name;
      // An alias replaces the whole column name, prefix included.
      if (top) {
        String alias = this.aliasMap.get(name.toLowerCase());
        if (alias != null)
          column = alias;
      }
      row.set(column, e.getTextContent());
    }
  }

  /** The object of the record: its xsi:type, or the type element of a partner sObject. */
  private static String recordType(Element record)
  {
    String type = XPathReader.localName(xsiType(record));
    // A partner record without a type gives "" so that toLowerCase in emitRecord never meets null.
    return "sObject".equals(type) ? StringUtil.valueOrDefault(text(SoapClient.child(record, "type")), "") : type;
  }

  private String joinAlias(String relationship)
  {
    String alias = this.joinAliases.get(relationship.toLowerCase());
    // A relationship with no alias keeps its own name as its prefix.
    return (alias != null) ? alias : relationship;
  }

  private static void commit(CommandContext context, DataRow row) throws AuthException
  {
    // Only the names set in this row are written to the output row before the commit.
    DataRow out = context.getOutputRow();
    String[] names = row.getNames();
    for (int i = 0; i < names.length; i++)
      out.set(names[i], row.get(names[i]));
    context.commitRow();
  }

  private static DataRow copy(DataRow row)
  {
    DataRow copy = new DataRow();
    String[] names = row.getNames();
    for (int i = 0; i < names.length; i++)
      copy.set(names[i], row.get(names[i]));
    return copy;
  }

  private static boolean isNil(Element e)
  {
    // Both the namespaced attribute and the literal xsi:nil name are checked, so nil is found with
    // either kind of parser.
    return "true".equals(e.getAttributeNS(XSI_NS, "nil")) || "true".equals(e.getAttribute("xsi:nil"));
  }

  private static String xsiType(Element e)
  {
    String type = e.getAttributeNS(XSI_NS, "type");
    // Falls back to the literal xsi:type name when the namespaced lookup is empty.
    return StringUtil.isEmpty(type) ? e.getAttribute("xsi:type") : type;
  }

  private static String text(Element e)
  {
    return (e == null) ? null : e.getTextContent();
  }
}
