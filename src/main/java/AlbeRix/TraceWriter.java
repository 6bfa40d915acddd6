package AlbeRix;

/**
 * Writes a message to a connection logger.
 */
public final class TraceWriter {
    private TraceWriter() {
    }

    public static void log(int level, String message, TraceLogger logger) {
        // A null logger is allowed and logs nothing.
        if (logger != null)
            logger.log(level, LogCategory.DRIVER, message);
    }
}
