package AlbeRix;

/**
 * Error in the definition of a user defined view.
 */
public class SchemaException extends AuthException {
    private static final long serialVersionUID = 1L;

    /**
     * The code, message and cause are all passed on to AuthException.
     */
    public SchemaException(String code, String message, Exception cause) {
        super(code, message, cause);
    }
}
