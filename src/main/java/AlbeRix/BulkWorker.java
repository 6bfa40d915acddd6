package AlbeRix;

import java.util.LinkedList;

/**
 * Runs a download task on its own thread and keeps the downloaded results until they are
 * fetched.
 */
public class BulkWorker implements Runnable
{
  /**
   * Used both as the wait while the buffer is full and as the wait for a new entry, so it also
   * bounds how quickly a shutdown is noticed.
   */
  private static final long POLL_MS = 200;

  private final BulkWorkerTask task;
  private final LinkedList<DataRow> rows = new LinkedList<DataRow>();
  private volatile int retries = 0;
  private volatile int timeout = 0;
  private volatile int batchSize = 1;
  private volatile boolean stopped = false;
  private Thread thread;
  private Exception error;

  /**
   * The executor of the context is not needed: the worker runs on a thread of its own.
   */
  public BulkWorker(BulkWorkerTask task, Object executor)
  {
    this.task = task;
  }

  /** How many times a failed download is tried again. */
  public void setRetries(int retries)
  {
    this.retries = retries;
  }

  /** Seconds without any new result after which the worker fails; 0 waits forever. */
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  /** How many downloaded results are kept before the worker waits for them to be fetched. */
  public void setBatchSize(int batchSize)
  {
    this.batchSize = batchSize;
  }

  /**
   * True when a result (or an error) can be fetched, waiting at most wait ms.
   */
  public synchronized boolean isReady(int wait)
  {
    // The download thread starts on the first call to isReady or fetchRow, not in the constructor.
    start();
    // The wait is skipped when a row or an error is already there, and when wait is 0 or negative.
    if (rows.isEmpty() && error == null && wait > 0) {
      try {
        wait(wait);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return !rows.isEmpty() || error != null;
  }

  /**
   * The next downloaded result, or null when none is ready; a failed download is thrown here.
   */
  public synchronized DataRow fetchRow() throws AuthException
  {
    start();
    if (error != null) {
      // The error is cleared before it is thrown, so each failure is reported once.
      Exception e = error;
      error = null;
      if (e instanceof AuthException) {
        throw (AuthException)e;
      }
      throw new AuthException("Salesforce", "Could not download bulk result: " + StringUtil.describe(e), e);
    }
    if (rows.isEmpty()) {
      return null;
    }
    DataRow row = rows.removeFirst();
    // Wakes the worker if it is waiting because the buffer was full.
    notifyAll();
    return row;
  }

  public synchronized void shutdown()
  {
    stopped = true;
    if (thread != null) {
      thread.interrupt();
    }
    notifyAll();
  }

  private void start()
  {
    // The thread starts only once and never starts after shutdown.
    if (thread == null && !stopped) {
      thread = new Thread(this, "BulkWorker");
      thread.setDaemon(true);
      thread.start();
    }
  }

  @Override
  public void run()
  {
    long lastResult = System.currentTimeMillis();
    try {
      while (!stopped) {
        synchronized (this) {
          // A batch size of 0 or less still lets one row be kept.
          while (!stopped && rows.size() >= Math.max(1, batchSize)) {
            wait(POLL_MS);
          }
        }
        if (stopped) {
          return;
        }
        String entry = task.nextEntry(POLL_MS);
        if (entry == null) {
          if (task.isFinished()) {
            return;
          }
          // The timeout counts from the last result, or from the start of run when there is none
          // yet.
          if (timeout > 0 && System.currentTimeMillis() - lastResult > timeout * 1000L) {
            throw new AuthException("Salesforce", "Timed out waiting for bulk query results.");
          }
          continue;
        }
        DataRow row = null;
        // Attempt 0 is the first try, so retries = 2 allows up to 3 downloads of one entry.
        for (int attempt = 0; row == null; attempt++) {
          try {
            row = task.download(entry);
          }
          catch (Exception e) {
            if (attempt >= retries || stopped) {
              throw e;
            }
          }
        }
        lastResult = System.currentTimeMillis();
        synchronized (this) {
          rows.add(row);
          notifyAll();
        }
      }
    }
    catch (InterruptedException e) {
      // shut down
    }
    catch (Exception e) {
      synchronized (this) {
        // An error raised after shutdown is dropped, but waiters in isReady are still woken.
        if (!stopped) {
          error = e;
        }
        notifyAll();
      }
    }
  }
}
