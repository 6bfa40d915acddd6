package AlbeRix;

/** An argument of an aggregate: gives its result type for a row. */
public interface Argument
{
    /**
     * Evaluated per row; aggregates take their result type from the first argument.
     */
    ResultValue evaluate(RowContext context) throws Exception;
}
