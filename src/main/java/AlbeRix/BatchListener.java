/*
 * Callback interface for the lifecycle of a batch request: start, finish, cancel, full or partial
 * results, and errors.
 */
package AlbeRix;

public interface BatchListener
{
	void onStart(BatchRequest request);
	void onFinish(BatchRequest request);
	void onCancel(BatchRequest request);
	void onResult(BatchRequest request,BatchResult result);
	void onPartialResult(BatchRequest request,BatchResult result);
	void onError(BatchRequest request,BatchResult batch,Exception error);
}
