package AlbeRix;

/**
 * Declares the output columns of an operation as it writes them.
 */
public class OutputWriter
{
  private final CommandContext context;
  private boolean streaming;

  public OutputWriter(CommandContext context)
  {
    this.context = context;
  }

  /** Rows are passed on as they are written rather than collected first. */
  public void setStreaming(boolean streaming)
  {
    this.streaming = streaming;
  }

  /** Adds an output column; "*" exposes every column written. */
  public void writeColumn(String name) throws AuthException
  {
    // Each call adds one column to the context; the name, "*" included, is passed on unchanged.
    context.addColumn(name);
  }
}
