package AlbeRix;

/**
 * SOAP describeSObject of the object named by the inputs; outputs the object's attributes.
 */
public class DescribeObjectCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
