package AlbeRix;

/**
 * SOAP describeSObject of the "objectname" input; one row per field (name, type, length, referenceto, ...).
 */
public class FieldDescribeCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
