package AlbeRix;

/** Unchecked wrapper of an error raised inside a component. */
public class ComponentRuntimeException extends RuntimeException {
    public ComponentRuntimeException(Throwable cause) {
        // The message is the cause's message, or null when there is no cause.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
