package AlbeRix;

/**
 * A result read row by row from an open cursor of the source.
 */
public interface CursorDataResult extends DataResult {
}
