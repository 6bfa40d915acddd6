package AlbeRix;

/** A value or an IN list that the source cannot take in the WHERE clause. */
public class QueryLimitException extends AuthException
{
    /**
     * Code and message are passed to AuthException unchanged.
     */
    public QueryLimitException(String code, String message)
    {
        super(code, message);
    }
}
