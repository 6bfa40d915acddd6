/*
 * Listener for errors with a numeric code and for progress updates.
 */
package AlbeRix;

/**
 * Listener handed to ConnectionWrapper.
 */
public interface ConnectionEventHandler {
    void onError(int errorCode, String message);

    void onProgress(long secondsRemaining, int responseTimeSeconds);
}
