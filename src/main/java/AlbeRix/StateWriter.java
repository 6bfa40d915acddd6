package AlbeRix;

/** The per-connection state store ("statestore" service): objects kept between calls, by id. */
public interface StateWriter
{
  Object get(String id) throws AuthException;

  /**
   * In StateStore a null value removes the id.
   */
  void put(String id, Object value) throws AuthException;

  /**
   * Removing an id that is not stored does nothing in StateStore.
   */
  void remove(String id) throws AuthException;
}
