/*
 * Checked exception that carries only a message, handed to Exception's constructor.
 */
package AlbeRix;

public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }
}
