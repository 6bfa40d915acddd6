package AlbeRix;

/**
 * The session of a connection: the statement state it holds plus its log.
 */
public class Session extends SessionHolder
{
  private final TraceLogger logger;

  public Session(TraceLogger logger)
  {
    // Starts with no statement, so the holder's kind is UNKNOWN.
    super(null);
    this.logger = logger;
  }

  /** Logs the message at the level under the category; no logger, no output. */
  public void log(int level, LogCategory category, String message)
  {
    if (this.logger != null)
      this.logger.log(level, category, message);
  }
}
