package AlbeRix;

/** Unchecked error of the protocol and codec components, with a numeric code. */
public class SshException extends RuntimeException {
    /**
     * Stays 0 unless a code is passed.
     */
    private int code;

    public SshException(String message) {
        super(message);
    }

    public SshException(int code, String message) {
        super(message);
        this.code = code;
    }

    public SshException(Throwable cause) {
        // The message is the cause's own; a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public int getCode() {
        return code;
    }

    /** The message of an error, or its class name when it has none. */
    public static String describe(Throwable ex) {
        // A null error gives an empty string rather than throwing.
        if (ex == null) {
            return "";
        }
        String msg = ex.getMessage();
        return (msg == null || msg.length() == 0) ? ex.getClass().getName() : msg;
    }
}
