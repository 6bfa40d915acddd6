package AlbeRix;

import java.sql.Types;

/**
 * A cached row whose values are converted lazily to the requested JDBC type when read.
 */
class ResultSetCacheRow {

  /**
   * Current row array
   */
  private Object[] values;
  /**
   * Array indicating whether or not the value has been set
   */
  private byte[] loadedFlags;
  /**
   * Result set provider
   */
  private ResultProvider provider;

  /**
   * Initialize a row in cache
   * @param provider Result set provider
   * @param values Row values
   */
  public ResultSetCacheRow(ResultProvider provider, Object[] values) {
    this.provider = provider;
    this.values = values;

    // mark all the values as not set
    this.loadedFlags = new byte[values.length];
  }

  /**
   * Check whether or not an index has been set
   * @param index Index to verify
   * @return Returns true if the value at this index has been set, false otherwise
   */
  public boolean isSet(int index) {
    if (index<0 || index>=loadedFlags.length) return false;
    // A slot counts as set only after setValue; values passed to the constructor are not flagged
    // as set.
    return loadedFlags[index] == 1;
  }

  /**
   * Return value at a specified index. The value is converted into the requested type
   * unless the type is -99.
   * @param index Index to return
   * @param type Type of data
   * @return Returns value at the specified index
   * @throws Exception Thrown if the index is out of range or the value cannot be converted
   */
  public Object getValue(int index, int type) throws Exception {
    // The index is zero-based, although the message states a range starting at 1.
    if (index<0 || index>=loadedFlags.length) {
      throw new AuthException("ResultSetCacheRow", ErrorFactory.format("Index out of range: The index must be between " +
              "1 and {0}.", loadedFlags.length));
    }
    // check whether we already have an object instance
    Object value = values[index];
    // Passing -99 as the type returns the stored object without conversion; null is never
    // converted.
    if (value == null || type == -99) return value;

    ValueConverter converter = provider.getValueConverter();

    switch (type) {
      case Types.TINYINT:
        return converter.asByte(value,(byte)0);
      case Types.BIGINT:
        return converter.asLong(value, 0L);
      case Types.INTEGER:
        return converter.asInt(value, 0);
      case Types.SMALLINT:
        return converter.asShort(value, (short)0);
      case Types.DATE:
        return converter.asDate(value, (DateParser)null);
      case Types.FLOAT:
        return converter.asFloat(value, 0.0f);
      case Types.DOUBLE:
        return converter.asDouble(value, 0.0);
      case Types.VARCHAR:
        return converter.asString(value, null);
      case Types.BOOLEAN:
        return converter.asBoolean(value, false);
      default:
        return value;
    }
  }

  /**
   * Set a value at a specified index
   * @param index Index at which to set the value
   * @param value Value to set
   */
  public void setValue(int index, Object value) {
    // Out-of-range indexes are silently ignored.
    if (index<0 || index>=values.length) return;

    values[index] = value;
    loadedFlags[index] = 1;
  }
}
