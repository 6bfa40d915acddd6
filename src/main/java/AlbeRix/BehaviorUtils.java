package AlbeRix;

/**
 * Tests on the command-behavior flags the statement passes as the "behavior" attribute.
 */
public class BehaviorUtils {
  /** Flag: only the schema of the result is wanted. */
  public static final int SCHEMA_ONLY = 2;

  /** True when only schema rows are wanted and no query must be run. */
  public static boolean isNoCursor(Integer behavior)
  {
    // A null behavior means no flags are set, so the query runs normally.
    return (behavior != null) && ((behavior.intValue() & SCHEMA_ONLY) != 0);
  }
}
