package AlbeRix;

import java.util.ArrayList;

/**
 * Bulk API v1: adds a batch to a job (inputs id, aggregate, contenttype). For the ZIP content
 * types the attachments (file paths, or "name||base64" entries) are packed with the request.
 */
public class CreateBatchCommand implements BatchAware
{
  private final ArrayList<String> attachments;

  public CreateBatchCommand()
  {
    this(new ArrayList<String>());
  }

  public CreateBatchCommand(ArrayList<String> attachments)
  {
    this.attachments = attachments;
  }

  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
