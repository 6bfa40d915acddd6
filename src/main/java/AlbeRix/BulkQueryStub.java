/*
 * A QueryStub built from a lock and completion signal, with zero as its third argument.
 */
package AlbeRix;

public class BulkQueryStub extends QueryStub {

    public BulkQueryStub(Object lock, Object completionSignal) {
        super(lock, completionSignal, 0);
    }

}
