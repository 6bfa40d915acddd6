package AlbeRix;

/** A query whose scalar result may have to be evaluated again on the client side. */
public interface ReevaluableQuery
{
    /**
     * A true result means the server's scalar value is not final.
     */
    boolean requiresEvaluation();
}
