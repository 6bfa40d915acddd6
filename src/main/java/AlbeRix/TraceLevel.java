package AlbeRix;

/**
 * Levels of engine trace messages.
 */
public enum TraceLevel {
    /**
     * Declared from INFO to COMMENTS; ordinal() follows this order.
     */
    INFO,
    ACTION,
    COMMENTS
}
