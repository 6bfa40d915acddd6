package AlbeRix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Download task of a bulk query worker: takes "batchId|resultId|url" entries from the result
 * sink and saves each result into a temporary file of the query's work folder.
 */
class BulkWorkerTask
{
  private final int index;
  private final ResultSink resultSink;
  private final HttpRequestFactory requestFactory;

  public BulkWorkerTask(int index, ResultSink resultSink, String query, HttpRequestFactory requestFactory)
  {
    this.index = index;
    this.resultSink = resultSink;
    this.requestFactory = requestFactory;
  }

  /**
   * The next result entry, waiting at most timeout ms; null when there is none.
   */
  public String nextEntry(long timeout) throws InterruptedException
  {
    return resultSink.take(timeout);
  }

  /**
   * True once the sink is closed and all its entries are taken.
   */
  public boolean isFinished()
  {
    return resultSink.isClosed();
  }

  /**
   * Downloads the result of an entry; the row gives the file ("filename") and the batch
   * ("batchid").
   */
  public DataRow download(String entry) throws Exception
  {
    // A limit of 3 keeps any '|' inside the url part. An entry with fewer than two '|' fails at
    // parts[2].
    String[] parts = entry.split("\\|", 3);
    String batchId = parts[0];
    String url = parts[2];

    // The query's own work folder (batchdownloaddir), deleted once its rows are read; else the default temp folder.
    String directory = requestFactory.getContext().getValue("batchdownloaddir");
    // The worker index in the prefix tells apart the files of different workers.
    File file = File.createTempFile("bulk" + index + "-", ".csv", directory == null ? null : new File(directory));
    HttpRequest request = requestFactory.createRequest(url);
    InputStream in = null;
    OutputStream out = null;
    try {
      in = request.openStream("get");
      // The status is checked before the file is opened. A 400 or higher status ends up in the
      // catch, which deletes the empty temp file.
      if (request.getStatusCode() >= 400) {
        throw new RequestException(String.valueOf(request.getStatusCode()), "HTTP " + request.getStatusCode() + " from " + url);
      }
      out = new FileOutputStream(file);
      byte[] buffer = new byte[8192];
      int read;
      // read returns -1 at the end. A non-empty buffer never gets 0 back, so > 0 ends only at the
      // end.
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
    }
    catch (Exception e) {
      // A failed download leaves no partial file behind. The exception is rethrown unchanged.
      file.delete();
      throw e;
    }
    finally {
      // The streams and the request are closed whether or not the download succeeded.
      if (out != null) {
        out.close();
      }
      if (in != null) {
        in.close();
      }
      request.close();
    }

    DataRow row = new DataRow();
    row.set("filename", file.getPath());
    row.set("batchid", batchId);
    return row;
  }
}
