package AlbeRix;

import java.io.IOException;
import java.io.InputStream;

/**
 * The CSV data of one Bulk API 2.0 job: the writer's header plus at most chunkSize rows, then end
 * of stream. reset() starts the next chunk (with a new header).
 */
public class ResultBatcher extends InputStream
{
  private final CsvRowWriter writer;
  private final int chunkSize;
  private byte[] current;
  private int offset;
  private boolean started;

  public ResultBatcher(CsvRowWriter writer, int chunkSize)
  {
    this.writer = writer;
    this.chunkSize = chunkSize;
  }

  @Override
  public int read() throws IOException
  {
    if (this.current == null) {
      // the first line of a chunk is always the header
      if ((this.started) && ((this.writer.getRowCount() >= this.chunkSize) || (!this.writer.hasMoreRows()))) {
        return -1;
      }
      this.current = this.writer.nextRow();
      this.offset = 0;
      this.started = true;
    }
    // The mask keeps bytes in 0..255, so byte 0xFF reads as 255, not -1 (end of stream).
    int b = this.current[this.offset++] & 0xFF;
    if (this.offset >= this.current.length) {
      // The row's buffer is released only after its last byte has been returned.
      this.writer.popBuffer();
      this.current = null;
    }
    return b;
  }

  @Override
  public synchronized void reset()
  {
    this.writer.reset();
    this.current = null;
    this.offset = 0;
    // With started cleared, the next read begins a new chunk with its header.
    this.started = false;
  }
}
