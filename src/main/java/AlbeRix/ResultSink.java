package AlbeRix;

import java.util.LinkedList;

/**
 * Thread-safe queue of bulk results ("batchId|resultId|url") handed to the download workers.
 */
class ResultSink
{
  private final LinkedList<String> queue = new LinkedList<String>();
  private boolean closed = false;

  public synchronized void add(String value)
  {
    queue.add(value);
    // notifyAll, because several workers may be waiting in take.
    notifyAll();
  }

  /**
   * No more results will be added; waiting takers are released.
   */
  public synchronized void close()
  {
    closed = true;
    notifyAll();
  }

  /**
   * The next result, waiting at most timeout ms; null when none came or the sink is closed and
   * empty.
   */
  public synchronized String take(long timeout) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeout;
    // Loops to survive spurious wake-ups. A timeout of 0 or less returns at once instead of
    // waiting without end.
    while (queue.isEmpty() && !closed) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        break;
      }
      wait(left);
    }
    // After close, queued items are still handed out until the queue is empty.
    return queue.isEmpty() ? null : queue.removeFirst();
  }

  public synchronized boolean isClosed()
  {
    // Closed alone is not enough: items added before close must be taken first.
    return closed && queue.isEmpty();
  }
}
