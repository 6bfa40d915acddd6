package AlbeRix;

/**
 * Events a ConnectionCodec raises; ConnectionWrapper implements them.
 */
public interface ConnectionEventListener {
    /**
     * ConnectionCodec raises this with code 1 when a conversion fails.
     */
    void onError(int errorCode, String message);

    void onProgress(long secondsRemaining, int responseTimeSeconds);
}
