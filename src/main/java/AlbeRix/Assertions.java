package AlbeRix;

/**
 * Checks of conditions the caller must guarantee.
 */
public final class Assertions {
    private Assertions() {
    }

    public static void check(boolean condition, String message) {
        // Unchecked, so callers need no throws clause; the message is used as given.
        if (!condition)
            throw new IllegalStateException(message);
    }
}
