/*
 * Maps a dialect error code to an AuthException whose code is the number as text; codes 406 to 409
 * get constraint messages, and any other code gets the generic unsupported-statement message.
 */
package AlbeRix;

/**
 * Errors of the SQL dialects.
 */
public final class DialectErrors {
    public static Exception create(int code) {
        String message;
        switch (code) {
            case 406:
                message = "A column constraint is only supported on an auto-increment column.";
                break;
            case 407:
                message = "Only one primary key column is supported.";
                break;
            case 408:
                message = "The auto-increment primary key column must be of type INTEGER.";
                break;
            case 409:
                message = "Only one auto-increment column is supported.";
                break;
            default:
                message = "Unsupported statement.";
                break;
        }
        // For example, create(407) gives code "407" with the single-primary-key message; the
        // exception is returned, not thrown, so the caller throws it.
        return new AuthException(String.valueOf(code), message);
    }
}
