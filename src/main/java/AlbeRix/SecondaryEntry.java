package AlbeRix;

/** An output stream slot of a coder, with the size it should receive and the size it got. */
abstract class SecondaryEntry implements OutputChannel {
    /**
     * Both start at 0; only subclasses set them.
     */
    protected long expectedSize;
    protected long processedSize;

    public long getExpectedSize() {
        return expectedSize;
    }

    public long getProcessedSize() {
        return processedSize;
    }
}
