/*
 * Callback interface that receives status codes, log records, traces, actions, outgoing request
 * details including multipart bodies, and raw result or request bytes.
 */
package AlbeRix;

public interface MessageListener
{
	void onMessage(int code,String text);
	void onRecord(int level,String record);
	void onTrace(int level,String text);
	void onAction(int level,String action,String message);
	void onMessages(String[] message);
	void onRequest(String command,String url,String data,String[] headers,boolean error);
	void onMultipartRequest(byte[] data,String id,String command,String uri,String type,String preBody,boolean[] parts);
	void onLog(String log);
	void onResults(byte[] results);
	void onRequestData(byte[] request);
}
