package AlbeRix;

/**
 * SOAP undelete of the given record ids.
 */
public class UndeleteCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // Set before sending so the shared "delete" operation runs as an undelete.
    context.getInputs().set("isUndelete", "true");
    new SessionUtil().sendOperation(context, new SoapRequestWriter(context), "delete", null);
  }
}
