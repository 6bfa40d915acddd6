package AlbeRix;

/**
 * Reads the OrderItemsRest table through the REST order items resource.
 */
public class OrderItemsHandler implements BatchAware
{
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
