package AlbeRix;

/**
 * Match finder state sized by the window.
 */
class MatchFinder {
    int windowSize;

    public MatchFinder(int windowSize) {
        // Stored as given; nothing here checks or rounds it.
        this.windowSize = windowSize;
    }
}
