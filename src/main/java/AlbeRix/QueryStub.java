package AlbeRix;

/**
 * A pending query: the lock it synchronizes on, the object signalled on completion and its mode.
 */
public class QueryStub {
    protected final Object lock;
    protected final Object completionSignal;
    protected final int mode;

    /**
     * All three are kept as given; the mode is stored uninterpreted.
     */
    public QueryStub(Object lock, Object completionSignal, int mode) {
        this.lock = lock;
        this.completionSignal = completionSignal;
        this.mode = mode;
    }
}
