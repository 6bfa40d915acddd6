package AlbeRix;

/**
 * Lists the objects each polymorphic reference field of an object can point to.
 */
public class GetPolymorphicRelationsCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
