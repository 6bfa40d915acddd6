package AlbeRix;

/**
 * Metadata API createMetadata of custom fields (the XML of BaseCommand.buildCreateMetadata).
 */
public class CreateCustomFieldCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
