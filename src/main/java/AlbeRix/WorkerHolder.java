package AlbeRix;

/**
 * Keeps a download worker in the state store.
 */
class WorkerHolder
{
  /**
   * A plain public field with no synchronisation on reads or writes.
   */
  public BulkWorker worker;
}
