package AlbeRix;

/**
 * Data type for list of longs.
 */
class LongList extends AbstractItemList
{
  /** user API use: get long value at index (zero-based)
   * @param index index of an element in list
   */
  public long getLong(int index) {
    // Throws ClassCastException if the element at the index is not a Long.
    return ((Long) items.get(index)).longValue();
  }
}
