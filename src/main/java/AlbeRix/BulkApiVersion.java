package AlbeRix;

/**
 * The API version used in Bulk API 2.0 REST paths.
 */
public class BulkApiVersion {
   public static String get(CommandContext context) throws AuthException {
      // The version is looked up through the session, so lookup failures surface as AuthException.
      return SessionLoader.apiVersionFor(context);
   }
}
