package AlbeRix;

/**
 * Listener handed to KeyStoreFacade.
 */
public interface KeyStoreListener {
    /**
     * Mirrors KeyStoreEvents one for one: onError for fireError, onProgress for fireProgress.
     */
    void onError(int errorCode, String errorDescription);

    void onProgress(long bytesSoFar, int percentDone);
}
