package AlbeRix;

import java.util.Hashtable;

/** The open Bulk API v1 jobs of a connection that later loads may reuse, by JobKeys key. */
public class JobStore
{
  /**
   * Hashtable makes find, put and remove synchronized; it rejects null keys and ids.
   */
  private final Hashtable<String, String> jobs = new Hashtable<String, String>();

  /** The id of the job kept under key, or null. */
  public String find(String key)
  {
    return this.jobs.get(key);
  }

  public void put(String key, String id)
  {
    this.jobs.put(key, id);
  }

  public void remove(String key)
  {
    this.jobs.remove(key);
  }
}
