package AlbeRix;

/** The checked base exception of the driver: a code (often the HTTP status or fault code) and a message. */
public class AuthException extends Exception {
    /**
     * A string, so HTTP statuses such as "404" and fault codes such as "LoginException" share one
     * field.
     */
    private final String code;

    public AuthException(String code, String message) {
        super(message);
        this.code = code;
    }

    public AuthException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
