package AlbeRix;

/**
 * Events a KeyStoreControl raises; KeyStoreFacade implements them.
 */
public interface KeyStoreEvents {
    /**
     * Reports a failure as a numeric code plus readable text.
     */
    void fireError(int errorCode, String errorDescription);

    void fireProgress(long bytesSoFar, int percentDone);
}
