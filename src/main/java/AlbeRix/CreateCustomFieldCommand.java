/*
 * Builds a Metadata API createMetadata request for one custom field from the command inputs and
 * sends it through MetadataCommand.send. It then writes the returned fullName and success as the
 * FullName and Success outputs, clears MetadataCommand's cache for the object and commits one row.
 * Only inputs with a non-empty value become elements of the field, and they are written in the
 * order of ELEMENTS.
 */
package AlbeRix;

/**
 * Metadata API createMetadata of custom fields (the XML of BaseCommand.buildCreateMetadata).
 */
public class CreateCustomFieldCommand implements BatchAware
{
  // the inputs that become elements of the CustomField, in the order of the Metadata API
  private static final String[] ELEMENTS = { "defaultValue", "description", "externalId", "label", "length", "maskChar",
    "maskType", "precision", "required", "scale", "type", "unique", "valueSet", "visibleLines" };

  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String object = context.getInput("ObjectName");
    String field = context.getInput("FieldName");
    StringUtil.requireNonEmpty(object, "The input 'ObjectName' is required.");
    StringUtil.requireNonEmpty(field, "The input 'FieldName' is required.");
    // "__c" is appended unless FieldName already ends with it, so ObjectName Account with
    // FieldName Score and with FieldName Score__c both give "Account.Score__c".
    String fullName = object + "." + (StringUtil.endsWith(field, "__c", false) ? field : field + "__c");
    StringBuilder xml = new StringBuilder("<createMetadata xmlns=\"" + MetadataCommand.NS + "\"><metadata xsi:type=\"CustomField\"><fullName>")
      .append(StringUtil.escapeXml(fullName)).append("</fullName>");
    for (String name : ELEMENTS)
    {
      // The label falls back to FieldName exactly as typed, without the added "__c", so a field
      // named Score gets the label Score.
      String value = name.equals("label") ? StringUtil.firstNonEmpty(context.getInput(name), field) : context.getInput(name);
      // Empty inputs are skipped entirely, so the request carries no empty elements.
      if (StringUtil.isEmpty(value))
        continue;
      xml.append('<').append(name).append('>');
      if (name.equals("valueSet"))
      {
        // a comma list of the picklist's values
        xml.append("<valueSetDefinition>");
        // Each comma-separated item becomes one picklist value, trimmed and used as both fullName
        // and label; "Red, Blue" gives the values Red and Blue, neither of them default.
        for (String v : StringUtil.split(value, ","))
          xml.append("<value><fullName>").append(StringUtil.escapeXml(v.trim())).append("</fullName><default>false</default><label>")
            .append(StringUtil.escapeXml(v.trim())).append("</label></value>");
        xml.append("</valueSetDefinition>");
      }
      else
        xml.append(StringUtil.escapeXml(value));
      xml.append("</").append(name).append('>');
    }
    xml.append("</metadata></createMetadata>");
    org.w3c.dom.Element result = MetadataCommand.send(context, xml.toString(), "createMetadata");
    context.setOutput("FullName", MetadataCommand.text(result, "fullName"));
    context.setOutput("Success", MetadataCommand.text(result, "success"));
    // Clearing happens only after send has returned, so later lookups of the object do not reuse
    // what was cached before the new field existed.
    MetadataCommand.clearCache(context, object);
    context.commitRow();
  }
}
