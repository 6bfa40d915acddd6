package AlbeRix;

/**
 * Receives the pages of a page buffer.
 */
public interface PageConsumer {
    /**
     * Called with each flushed page; an AuthException goes back to the flushing code.
     */
    void consume(PageBuffer page) throws AuthException;
}
