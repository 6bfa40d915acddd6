/*
 * Declares callbacks for events produced while walking structured input. Path start and end, level
 * end, enter and leave calls carry the nesting depth or path, while the name, content, text,
 * binary, value-list and record calls carry the data found at a path.
 */
package AlbeRix;

public interface ParserListener {
  void onPathStart(int depth, String path);

  void onPathEnd(int depth, String path);

  void onLevelEnd(int depth);

  void onPathEntered(int depth, String path);

  void onName(String localName, String path);

  void onContent(String content, String path);

  void onText(String text, String path, String contentType, String format);

  void onTextValue(String text, String path, String contentType, String format,
         String stringEncoding, boolean isClosed);

  void onBinary(String localName, String path, String encoding, byte[] data);

  void onBinaryValue(byte[] data, String path,
         String encoding, String format, boolean[] isClosedList);

  void onEnter(String path);

  void onLeave(int depth);

  void onValueList(String path, String[] valueList, String encoding,
         boolean[] isClosedList);

  void onRecord(int format, long recNo, int size, byte[] key);
}
