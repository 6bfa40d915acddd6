package AlbeRix;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An operation submitted to run on a worker thread of the context. It starts on the first
 * waitFor, getResult, isActive or hasMore call, so the setters apply to the run.
 */
public class BatchHandle
{
  private final CommandContext context;
  private final BatchAware operation;
  private final DataRow settings;
  private int pageSize;
  private int threadCount = 1;
  // seconds; 0 waits without limit
  private int timeout;
  /**
   * Made once by start; it stays null until the first call that starts the run.
   */
  private Future<DataRow[]> future;
  private boolean closed;
  // the rows as the operation emits them; the first taken ones are handed out by take
  private final java.util.List<DataRow> rows = new java.util.ArrayList<DataRow>();
  private int taken;

  public BatchHandle(CommandContext context, BatchAware operation, DataRow settings)
  {
    this.context = context;
    this.operation = operation;
    this.settings = settings;
  }

  public void setPageSize(int pageSize)
  {
    this.pageSize = pageSize;
  }

  public void setThreadCount(int threadCount)
  {
    this.threadCount = threadCount;
  }

  public void setTimeout(int seconds)
  {
    this.timeout = seconds;
  }

  /**
   * synchronized so that concurrent first calls submit the operation only once.
   */
  private synchronized Future<DataRow[]> start()
  {
    if (this.future == null) {
      this.future = this.context.getExecutor().submit(new Callable<DataRow[]>() {
        public DataRow[] call() throws Exception {
          BatchHandle.this.context.run(BatchHandle.this.operation, BatchHandle.this.settings, new ContentAware() {
            public void processRow(DataRow row) {
              // Each row is added under the rows lock, and any take waiting on it is woken.
              synchronized (rows) {
                rows.add(row);
                rows.notifyAll();
              }
            }
          });
          synchronized (rows) {
            // The future's value holds every row emitted, including the ones take has already
            // handed out.
            return rows.toArray(new DataRow[rows.size()]);
          }
        }
      });
    }
    return this.future;
  }

  /** Waits up to ms milliseconds (0: until done) and tells whether the operation has ended. */
  public boolean waitFor(int ms) throws AuthException
  {
    Future<DataRow[]> job = start();
    try {
      // a failure of the operation is thrown by getResult, not here
      if (ms == 0) {
        job.get();
      } else {
        job.get(ms, TimeUnit.MILLISECONDS);
      }
      return true;
    } catch (TimeoutException ex) {
      // The operation was still running when ms ran out.
      return false;
    } catch (ExecutionException ex) {
      return true;
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before it turns the interrupt into an AuthException.
      Thread.currentThread().interrupt();
      throw new AuthException("Interrupted", "The wait for the operation was interrupted.", ex);
    }
  }

  /** The first row of the operation, once it has ended; its failure is thrown here. */
  public DataRow getResult() throws AuthException
  {
    DataRow[] rows = getRows(start());
    // When there are no rows the result is an empty DataRow, not null.
    return (rows.length > 0) ? rows[0] : new DataRow();
  }

  private DataRow[] getRows(Future<DataRow[]> job) throws AuthException
  {
    try {
      if (this.timeout > 0) {
        // The timeout counts from this call, not from the start of the run.
        return job.get(this.timeout, TimeUnit.SECONDS);
      }
      return job.get();
    } catch (TimeoutException ex) {
      throw timedOut(ex);
    } catch (ExecutionException ex) {
      Throwable cause = ex.getCause();
      // An AuthException from the operation is rethrown unchanged; any other failure is wrapped
      // with code 500.
      if (cause instanceof AuthException) {
        throw (AuthException)cause;
      }
      throw new AuthException("500", StringUtil.messageOf(cause), cause);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new AuthException("Interrupted", "The wait for the operation was interrupted.", ex);
    }
  }

  private AuthException timedOut(Exception cause)
  {
    return new AuthException("Timeout", "The operation did not end within " + this.timeout + " seconds.", cause);
  }

  /** True until the handle is closed. */
  public boolean isActive()
  {
    // Called for its side effect: the run starts even when only the state is asked.
    start();
    return !this.closed;
  }

  /** True while the operation may still produce rows or has rows not yet taken. */
  public boolean hasMore()
  {
    Future<DataRow[]> job = start();
    synchronized (rows) {
      // A closed handle reports nothing more, even with rows left.
      return (!this.closed) && ((!job.isDone()) || (this.taken < rows.size()));
    }
  }

  /**
   * The next rows, at most max, waiting until one comes or the operation ends (within the
   * timeout); a failure of the operation is thrown once its rows are taken.
   */
  public DataRow[] take(int max) throws AuthException
  {
    Future<DataRow[]> job = start();
    // The deadline covers the whole wait of this call; a timeout of 0 sets none.
    long end = System.currentTimeMillis() + this.timeout * 1000L;
    synchronized (rows) {
      while ((this.taken >= rows.size()) && (!job.isDone())) {
        // On timeout the run is cancelled, so the handle cannot be resumed.
        if ((this.timeout > 0) && (System.currentTimeMillis() >= end)) {
          close();
          throw timedOut(null);
        }
        try {
          // Wakes every 100 ms, because the end of the run does not notify rows.
          rows.wait(100);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          throw new AuthException("Interrupted", "The wait for the operation was interrupted.", ex);
        }
      }
      // n is 0 once every row is taken and the run has ended, or when max is not positive.
      int n = Math.min(max, rows.size() - this.taken);
      if (n > 0) {
        DataRow[] page = rows.subList(this.taken, this.taken + n).toArray(new DataRow[n]);
        this.taken += n;
        return page;
      }
    }
    // Nothing is left to take: getRows throws the operation's failure if there is one; otherwise
    // the empty page marks the end.
    getRows(job);
    return new DataRow[0];
  }

  /** Stops the operation if it still runs. */
  public void close()
  {
    this.closed = true;
    if ((this.future != null) && (!this.future.isDone())) {
      // cancel(true) interrupts the worker thread running the operation.
      this.future.cancel(true);
    }
  }
}
