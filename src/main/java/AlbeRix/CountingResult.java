package AlbeRix;

/**
 * Stops a cursor result after a number of rows, counting the rows read.
 */
public class CountingResult extends LimitedResult implements CursorDataResult {
    /**
     * Adds nothing to LimitedResult; inner and limit pass on as given.
     */
    public CountingResult(CursorDataResult inner, int limit) {
        super(inner, limit);
    }
}
