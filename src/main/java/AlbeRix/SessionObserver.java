package AlbeRix;

/**
 * Listener handed to SshSession.
 */
public interface SessionObserver {
    void logDebug(int level, String message);

    void logWarn(int level, String message);

    void logError(int level, String message);

    void logDetail(int level, String message, String statusCode);

    void printLines(String[] lines);

    void promptUser(String tag, String operation, String name, String[] prompts, boolean echo);

    void promptSecret(byte[] index, String text, String tagId, String key, String tagName, String value, boolean[] accept);

    void printText(String text);

    void writeBytes(byte[] data);

    void writeErrorBytes(byte[] data);
}
