package AlbeRix;

/**
 * Contract of an operation run by the driver.
 */
public interface BatchAware {

  // The commands name their entry point in several ways; the engine calls execute,
  // and each default hands on to the next spelling.

  default void execute(CommandContext context) throws AuthException
  {
    addColumns(context);
  }

  default void addColumns(CommandContext context) throws AuthException
  {
    login(context);
  }

  default void login(CommandContext context) throws AuthException
  {
    deleteJob(context);
  }

  default void deleteJob(CommandContext context) throws AuthException
  {
    startQuery(context);
  }

  default void startQuery(CommandContext context) throws AuthException
  {
    // The chain ends here if none of the five methods is overridden. Overriding any one is enough,
    // since calls to an earlier name reach it.
    throw new AuthException("NotSupported", "The operation " + getClass().getName() + " has no entry point.");
  }

  // Descriptive names of the operation; null when it has none.

  default String getPrefix()
  {
    return null;
  }

  default String getCommandText()
  {
    return null;
  }

  default String getContent()
  {
    return null;
  }

  default String getCommandName()
  {
    return null;
  }

  default String getCatalogPrefix()
  {
    return null;
  }

  default String getDescription()
  {
    return null;
  }

  default String getJobName()
  {
    return null;
  }

  default String getTableName()
  {
    return null;
  }

  default String getName()
  {
    return null;
  }
}
