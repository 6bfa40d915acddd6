package AlbeRix;

/**
 * Listener handed to ArchiveWriter.
 */
public interface ArchiveProgressListener {
    /**
     * Takes a whole-number percentage; fractions cannot be reported.
     */
    void onProgress(int percent);
}
