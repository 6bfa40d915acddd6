package AlbeRix;

import java.nio.charset.StandardCharsets;

/**
 * The text of one CSV line being produced, with a read offset: toBytes() returns the UTF-8
 * bytes from the offset on, so a partly consumed line can be handed out again.
 */
public class CsvBuffer {
  private final StringBuilder text = new StringBuilder();
  private int offset = 0;

  public void append(String s)
  {
    this.text.append(s);
  }

  public byte[] toBytes()
  {
    byte[] all = this.text.toString().getBytes(StandardCharsets.UTF_8);
    // With no offset the whole encoding is returned as it is, with no copy.
    if (this.offset <= 0)
      return all;
    int from = Math.min(this.offset, all.length);
    byte[] rest = new byte[all.length - from];
    System.arraycopy(all, from, rest, 0, rest.length);
    return rest;
  }

  /** Sets the read offset (in bytes, kept within the line) and returns it. */
  public int seek(int offset)
  {
    // Measured in UTF-8 bytes, the same unit toBytes slices by: "aé" is 3 bytes, so seek(10) gives
    // 3 and seek(-2) gives 0.
    int length = this.text.toString().getBytes(StandardCharsets.UTF_8).length;
    this.offset = Math.max(0, Math.min(offset, length));
    return this.offset;
  }

  public String toString()
  {
    return this.text.toString();
  }
}
