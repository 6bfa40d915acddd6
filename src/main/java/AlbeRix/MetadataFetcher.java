package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the descriptions of the given objects and their fields through the Metadata API;
 * getDescription gives them once the operation has run.
 */
public class MetadataFetcher implements BatchAware
{
  /**
   * The list is kept as given, so changes made to it before execute are sent too.
   */
  private final ArrayList<String> objects;
  // "object.field" (lower case) to description
  private final Hashtable<String, String> descriptions = new Hashtable<String, String>();

  public MetadataFetcher(ArrayList<String> objects)
  {
    this.objects = objects;
  }

  /** One readMetadata call of the CustomObjects; their fields' descriptions are kept. */
  public void execute(CommandContext context) throws AuthException
  {
    StringBuilder body = new StringBuilder("<readMetadata xmlns=\"" + MetadataCommand.NS + "\"><type>CustomObject</type>");
    for (String object : this.objects)
      body.append("<fullNames>").append(StringUtil.escapeXml(object)).append("</fullNames>");
    Element result = MetadataCommand.send(context, body.append("</readMetadata>").toString(), "readMetadata");
    for (Node r = result.getFirstChild(); r != null; r = r.getNextSibling()) {
      if (r.getNodeType() != Node.ELEMENT_NODE || !"records".equals(XPathReader.localName(r)))
        continue;
      String object = MetadataCommand.text((Element) r, "fullName");
      for (Node f = r.getFirstChild(); f != null; f = f.getNextSibling()) {
        // Children other than fields give null and are skipped.
        String description = f.getNodeType() == Node.ELEMENT_NODE && "fields".equals(XPathReader.localName(f))
          ? MetadataCommand.text((Element) f, "description") : null;
        // Hashtable takes no null values, so fields without a description are left out.
        if (description != null)
          this.descriptions.put(key(object, MetadataCommand.text((Element) f, "fullName")), description);
      }
    }
  }

  /** The description of the field of the object, or null when it has none. */
  public String getDescription(String object, String field)
  {
    return this.descriptions.get(key(object, field));
  }

  private static String key(String object, String field)
  {
    // Lower case makes lookups ignore case: "Account.Name" and "account.name" share one key.
    return (object + "." + field).toLowerCase();
  }
}
