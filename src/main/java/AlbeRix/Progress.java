package AlbeRix;

/**
 * Progress of an operation: one report per item handled.
 */
public class Progress
{
  private final TraceLogger logger;
  private long count;

  public Progress(TraceLogger logger)
  {
    this.logger = logger;
  }

  public void report(String item)
  {
    // Counted even without a logger; messages go out at level 5.
    count++;
    if (logger != null)
      logger.log(5, LogCategory.CONNECTOR, "Progress: " + count + " (" + item + ")");
  }
}
