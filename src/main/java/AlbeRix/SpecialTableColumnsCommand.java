package AlbeRix;

/**
 * Outputs the column rows of the special tables that have no describe.
 */
public class SpecialTableColumnsCommand extends SalesforceColumnMetadata
{
  /** OrderItemsRest has the fields of the org's OrderItem object, named for OrderItemsRest. */
  @Override
  public void addColumns(CommandContext context) throws AuthException
  {
    setup(context);
    // its rows come over REST, not the Bulk API, so no field is held back for it
    useBulkApi = false;
    // The columns come from OrderItem's describe; the field rows are handed back to this command
    // as callback.
    settings.set("tableName", "OrderItem");
    context.executeWithCallback(new FieldDescribeCommand(), settings, this, null);
  }
}
