/*
 * Sends written data straight to a SinkTarget, accepting a row only while bound and when the row
 * is -1 or at most the limit (with limit 5, row 3 passes and row 6 is refused). After close()
 * unbinds the target, isActive() and accepts() both return false.
 */
package AlbeRix;

class BoundedSink extends FilteringSink {
  private SinkTarget target;

  BoundedSink(SinkTarget target, int limit, String excludeNamespace) {
    super(null, excludeNamespace);
    this.target = target;
    this.limit = limit;
  }

  @Override
  protected boolean isActive() {
    return target != null;
  }

  @Override
  protected void write(int code, String data) {
    target.write(data);
  }

  @Override
  protected SinkElement transform(SinkElement element) {
    return element;
  }

  @Override
  public boolean accepts(int row, SinkElement element) {
    if (row == -1 || row <= limit) {
      if (target == null) return false;
      return true;
    }
    return false;
  }

  @Override
  public void close() {
    //unbind from the target to prevent further writes
    target = null;
    super.close();
  }
}
