package AlbeRix;

/**
 * SOAP describeSObject of the object named by the inputs; outputs the object's attributes.
 */
public class DescribeObjectCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // ObjectName wins; TableName is used only when ObjectName is empty.
    String table = StringUtil.firstNonEmpty(context.getInput("ObjectName"), context.getInput("TableName"));
    ColumnSet object = new ColumnSet();
    DataRow settings = new DataRow();
    settings.set("tableName", table);
    // The describe runs in a child context with its own target, so its field rows stay out of the
    // caller's output.
    CommandContext describe = new CommandContext(context, settings);
    describe.setTarget(object);
    describe.execute(new FieldDescribeCommand(), settings);
    DataRow row = context.getOutputRow();
    row.set("tablename", object.getAttribute("name"));
    row.set("label", object.getAttribute("label"));
    // the child relationships, as parallel comma lists, ride on the Id field
    for (DataRow field : describe.getRows()) {
      // Type is compared ignoring case; if several fields are of type id, the last one's lists
      // win.
      if (StringUtil.equalsIgnoreCase(field.get("type"), "id")) {
        for (String name : new String[] { "relationshipnames", "childtables", "childtableRelatedFields", "cascadeDeletes", "deprecatedAndHiddens" })
          row.set(name, field.get(name));
      }
    }
    // Exactly one output row is committed per object.
    context.commitRow();
  }
}
