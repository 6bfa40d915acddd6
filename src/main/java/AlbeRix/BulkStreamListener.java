/*
 * Callback contract, on top of BaseStreamListener, that a bulk stream notifies as jobs start,
 * batches report state, data arrives, and records fail or are counted.
 */
package AlbeRix;

public interface BulkStreamListener extends BaseStreamListener
{
  void onJobStart(String id, String name, boolean flag, long value, String info);

  void onBatchInfo(String batchId, int count, String state);

  void onIndexDone(int index);

  void onChunk(int index, long offset, int length, byte[] data);

  void onData(String name, byte[] data);

  void onRecordError(int index, String message);

  void onRecordFailure(int index, String message);

  void onRecordCount(int count);
}
