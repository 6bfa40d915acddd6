package AlbeRix;

/**
 * Receives parse errors.
 */
public interface ParseErrorListener {
    /**
     * Receives each error's numeric code together with its message text.
     */
    void error(int code, String message);
}
