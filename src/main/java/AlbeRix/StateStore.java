package AlbeRix;

import java.util.Hashtable;

/**
 * The "statestore" of the context: named objects kept between the calls of a connection.
 */
public class StateStore implements StateReader
{
  /**
   * Hashtable is synchronized and takes neither null keys nor null values.
   */
  private final Hashtable<String, Object> values = new Hashtable<String, Object>();

  public Object get(String id)
  {
    // Returns null for an id never stored; a null id throws NullPointerException.
    return values.get(id);
  }

  public void put(String id, Object value)
  {
    // Hashtable rejects null values, so storing null deletes the id instead.
    if (value == null)
      values.remove(id);
    else
      values.put(id, value);
  }

  public void remove(String id)
  {
    values.remove(id);
  }
}
