package AlbeRix;

/**
 * Events an ArchiveEngine raises; ArchiveWriter implements them.
 */
public interface ArchiveEngineEvents {
    /**
     * ArchiveEngine calls this with 100 when finish completes, unless eventsSuppressed is set.
     */
    void onProgress(int percent);
}
