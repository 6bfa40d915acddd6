/*
 * Callback interface with one method per kind of traced event: row counts, messages, pairs,
 * entries, progress, records, data with bytes, text, indexes and blocks. There are no default
 * bodies.
 */
package AlbeRix;

public interface TraceListener {
	public void onRowCount(int affected);

	public void onMessage(int port, String svn);

	public void onBatchFlags(int b, int form, boolean[] arr);

	public void onPair(String name, String value);

	public void onEntry(int pos, String svn, String num);

	public void onProgress(int b, long num, long form, int len);

	public void onRecord(String   name, String dependencies, String term, String virtual, int HasMetadata, 
			String conflictResolution, String pkFields, long initialValue, String property,
			boolean dataType);

	public void onData(byte[] encrypted, String data, String typetch, String code, boolean[] num);

	public void onText(String value);

	public void onIndex(int ec);

	public void onBlock(int g, long text, int value, byte[] num);
}
