/*
 * Parses one "key[index] = value" line into a trimmed key, an optional index text and a value,
 * with typed getters that convert the value on demand. Missing pieces are left as empty strings,
 * and a line without "=" is marked valueless.
 */
package AlbeRix;

public class PropertyLine {
  private String key = "";
  private String value = "";
  private boolean valueless = false;

  private int cachedIndex = -1;
  private String indexText = "";

  public PropertyLine(String line) {
    this(line, false);
  }

  public PropertyLine(String line, boolean unescape) {
    // A null or empty line leaves key and value empty and valueless false.
    if(line == null || line.length() == 0) {
      return;
    }

    // The split is at the first "=", so the value may contain further "=" signs; "a=" leaves the
    // value empty.
    int equalsPos = line.indexOf("=");
    if(equalsPos == -1) {
      valueless = true;
      key = line.trim();
    }
    else {
      key = line.substring(0, equalsPos).trim();
      if(equalsPos < line.length()-1)
        value = line.substring(equalsPos + 1).trim();

      //strip quotes
      if(value.startsWith("\"")) {
        int valueLength = value.length();
        if(valueLength > 1 && value.charAt(valueLength-1) == '"') {
          valueLength--;
        }
        value = value.substring(1, valueLength);

        // The escapes \r, \n and \t become CR, LF and tab. Any other escaped character is kept
        // without its backslash, and a backslash at the very end stays.
        if(unescape) {
          //unescape
          StringBuffer unescapedValue = new StringBuffer();
          for(int charPos = 0; charPos < value.length(); charPos++) {
            if(value.charAt(charPos) == '\\' && charPos + 1 < value.length()) {
              charPos++;
              if(value.charAt(charPos) == 'r')
                unescapedValue.append('\r');
              else if(value.charAt(charPos) == 'n')
                unescapedValue.append('\n');
              else if(value.charAt(charPos) == 't')
                unescapedValue.append('\t');
              else
                unescapedValue.append(value.charAt(charPos));
            }
            else {
              unescapedValue.append(value.charAt(charPos));
            }
          }
          value = unescapedValue.toString();
        }
      }
    }

    //handle indices
    int openIndex = key.indexOf("[");
    if(openIndex != -1) {
      int closeIndex = key.indexOf("]", openIndex);
      if(closeIndex < 0) {
        closeIndex = key.length();
      }
      if(closeIndex != openIndex)
        indexText = key.substring(openIndex + 1, closeIndex).trim();
      
      key = key.substring(0, openIndex) + 
        (closeIndex == key.length() ? "" : key.substring(closeIndex + 1));
    }
  }

  public int getIndex() {
    // The index is parsed lazily and cached once it is non-negative. Empty or non-numeric text
    // leaves -1, which is returned, and parsing is tried again on the next call.
    if(cachedIndex < 0) {
      try {
        cachedIndex = Integer.parseInt(indexText);
      } catch(Exception e) {
      }
    }
    return cachedIndex;
  }

  public String getIndexText() {
    return indexText;
  }

  public boolean isValueless() {
    return valueless;
  }

  public boolean matchesKey(String key) {
    return StringUtil.keysMatch(this.key, key);
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public String getRawValue() {
    return value;
  }

  public boolean getBooleanValue() throws ComponentException {
    // Accepts 1, yes and true, or 0, no and false, in any case and with surrounding spaces;
    // anything else throws ComponentException 202 naming the key and the raw value.
    String lowercase = value.toLowerCase().trim();
    if(lowercase.equals("1") || lowercase.equals("yes") || lowercase.equals("true"))
      return true;
    if(lowercase.equals("0") || lowercase.equals("no") || lowercase.equals("false"))
      return false;
    throw new ComponentException(202, "Error parsing boolean value \"" + key + "\": [" + value + "]");
  }

  public int getIntValue() throws ComponentException {
    String lowercase = value.toLowerCase().trim();
    // The boolean words map to 1 and 0 before any numeric parsing. A 0x prefix sends the rest to
    // parseHex, otherwise Integer.parseInt is used, so " 42 " gives 42; any parse failure becomes
    // error 202.
    if(lowercase.equals("1") || lowercase.equals("yes") || lowercase.equals("true"))
      return 1;
    if(lowercase.equals("0") || lowercase.equals("no") || lowercase.equals("false"))
      return 0;

    try {
      if(lowercase.startsWith("0x"))
        return (int)StringUtil.parseHex(lowercase.substring(2));

      return Integer.parseInt(lowercase);
    }
    catch(Exception e) {
      throw new ComponentException(202, "Error parsing integer value \"" + key + "\": [" + value + "]");
    }
  }

  public long getLongValue() throws ComponentException {
    // Unlike getIntValue, boolean words are not accepted here, so "true" throws error 202; a 0x
    // prefix sends the rest to parseHexLong.
    String lowercase = value.toLowerCase().trim();

    try {
      if(lowercase.startsWith("0x"))
        return StringUtil.parseHexLong(lowercase.substring(2));

      return Long.parseLong(lowercase);
    }
    catch(Exception e) {
      throw new ComponentException(202, "Error parsing long value \"" + key + "\": [" + value + "]");
    }
  }
}
