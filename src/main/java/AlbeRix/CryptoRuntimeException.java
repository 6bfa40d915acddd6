package AlbeRix;

/** Unchecked wrapper of an error raised inside a component. */
public class CryptoRuntimeException extends RuntimeException {
    public CryptoRuntimeException(Throwable cause) {
        // The message is taken from the cause; a null cause leaves the message null.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
