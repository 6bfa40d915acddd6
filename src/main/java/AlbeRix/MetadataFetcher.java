package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads the descriptions of the given objects and their fields through the Metadata API;
 * getDescription gives them once the operation has run.
 */
public class MetadataFetcher implements BatchAware
{
  private final ArrayList<String> objects;
  // "object.field" (lower case) to description
  private final Hashtable<String, String> descriptions = new Hashtable<String, String>();

  public MetadataFetcher(ArrayList<String> objects)
  {
    this.objects = objects;
  }

  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }

  /** The description of the field of the object, or null when it has none. */
  public String getDescription(String object, String field)
  {
    return this.descriptions.get(key(object, field));
  }

  private static String key(String object, String field)
  {
    return (object + "." + field).toLowerCase();
  }
}
