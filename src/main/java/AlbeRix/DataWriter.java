package AlbeRix;

/**
 * Streaming CSV parser: characters are pushed in chunks and each field and record end goes to
 * the value sink. Quoted fields may hold commas, doubled quotes and line breaks; blank lines are
 * skipped.
 */
public class DataWriter
{
  private ValueSink sink;
  private final StringBuilder field = new StringBuilder();
  private boolean inQuotes;
  private boolean quotePending;
  private boolean rowStarted;
  private boolean skipLineFeed;

  public DataWriter(ValueSink sink)
  {
    this.sink = sink;
  }

  public void write(char[] ch, int start, int length) throws Exception
  {
    if (sink == null) {
      throw new IllegalStateException("The CSV parser is closed.");
    }
    int end = start + length;
    for (int i = start; i < end; i++) {
      char c = ch[i];
      // A '\n' right after '\r' is dropped, so CRLF is one line break, even when it is split
      // across chunks.
      if (skipLineFeed) {
        skipLineFeed = false;
        if (c == '\n') {
          continue;
        }
      }
      if (inQuotes) {
        // A quote inside quotes waits for the next character: another quote is a literal quote,
        // anything else closes the field and is handled below.
        if (quotePending) {
          quotePending = false;
          if (c == '"') {
            field.append('"');
            continue;
          }
          inQuotes = false;
        } else {
          if (c == '"') {
            quotePending = true;
          } else {
            field.append(c);
          }
          continue;
        }
      }
      // A quote opens a quoted field only at the start of a field; elsewhere it is kept as text.
      if (c == '"' && field.length() == 0) {
        inQuotes = true;
        rowStarted = true;
      } else if (c == ',') {
        rowStarted = true;
        endField();
      } else if (c == '\r' || c == '\n') {
        skipLineFeed = (c == '\r');
        endRow();
      } else {
        rowStarted = true;
        field.append(c);
      }
    }
  }

  /**
   * Ends the current file: a last record without a line break is passed on, and the state is
   * reset for the next file.
   */
  public void finishFile()
  {
    // A quote at the very end of the file is taken as closing the field.
    if (inQuotes && quotePending) {
      inQuotes = false;
      quotePending = false;
    }
    endRow();
    inQuotes = false;
    quotePending = false;
    skipLineFeed = false;
  }

  public void close()
  {
    sink = null;
    field.setLength(0);
  }

  private void endField()
  {
    sink.onValue(field.toString());
    field.setLength(0);
  }

  private void endRow()
  {
    // A blank line produces no record.
    if (!rowStarted && field.length() == 0) {
      return;
    }
    endField();
    sink.onRowEnd();
    rowStarted = false;
  }
}
