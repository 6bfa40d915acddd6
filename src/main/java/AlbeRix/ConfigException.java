/*
 * Runtime exception with a numeric code: ConfigEngine uses 2 for malformed XML and 3 for
 * decryption failures, ConnectionCodec 1.
 */
package AlbeRix;

/** Unchecked configuration or format error, with a numeric code. */
public class ConfigException extends RuntimeException {
    private int code;

    public ConfigException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Leaves the code at 0 and reuses the cause's message, null when the cause is null.
     */
    public ConfigException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public ConfigException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
