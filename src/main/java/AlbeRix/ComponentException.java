package AlbeRix;

/** Unchecked error of a bundled component, with a numeric code. */
public class ComponentException extends RuntimeException {
    private int code;

    public ComponentException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * A wrapped cause leaves the code at 0. A null cause gives a null message.
     */
    public ComponentException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public int getCode() {
        return code;
    }
}
