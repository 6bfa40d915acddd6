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
  private Future<DataRow[]> future;
  private boolean closed;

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

  private synchronized Future<DataRow[]> start()
  {
    if (this.future == null) {
      this.future = this.context.getExecutor().submit(new Callable<DataRow[]>() {
        public DataRow[] call() throws Exception {
          CommandContext ctx = new CommandContext(BatchHandle.this.context, BatchHandle.this.settings);
          BatchHandle.this.operation.execute(ctx);
          return ctx.getRows();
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
      if (ms == 0) {
        getRows(job);
      } else {
        job.get(ms, TimeUnit.MILLISECONDS);
      }
      return true;
    } catch (TimeoutException ex) {
      return false;
    } catch (ExecutionException ex) {
      return true;
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new AuthException("Interrupted", "The wait for the operation was interrupted.", ex);
    }
  }

  /** The first row of the operation, once it has ended; its failure is thrown here. */
  public DataRow getResult() throws AuthException
  {
    DataRow[] rows = getRows(start());
    return (rows.length > 0) ? rows[0] : new DataRow();
  }

  private DataRow[] getRows(Future<DataRow[]> job) throws AuthException
  {
    try {
      if (this.timeout > 0) {
        return job.get(this.timeout, TimeUnit.SECONDS);
      }
      return job.get();
    } catch (TimeoutException ex) {
      throw new AuthException("Timeout", "The operation did not end within " + this.timeout + " seconds.", ex);
    } catch (ExecutionException ex) {
      Throwable cause = ex.getCause();
      if (cause instanceof AuthException) {
        throw (AuthException)cause;
      }
      throw new AuthException("500", StringUtil.messageOf(cause), cause);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new AuthException("Interrupted", "The wait for the operation was interrupted.", ex);
    }
  }

  /** True until the handle is closed. */
  public boolean isActive()
  {
    start();
    return !this.closed;
  }

  /** True while the operation may still produce rows. */
  public boolean hasMore()
  {
    return (!this.closed) && (!start().isDone());
  }

  /** Stops the operation if it still runs. */
  public void close()
  {
    this.closed = true;
    if ((this.future != null) && (!this.future.isDone())) {
      this.future.cancel(true);
    }
  }
}
