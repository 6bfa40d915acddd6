/*
 * Collects what one server exchange produces: headers as ordered name/value pairs, an output text,
 * and a log with one newline-terminated line per logged event. handleOption both reads and sets
 * WriteMode and only reads Output. reset empties the headers, output, log and pending texts so the
 * object can be reused.
 */
package AlbeRix;

import java.util.Vector;

/**
 * The response of a server exchange: headers, output text and a log, with options handled by
 * handleOption.
 */
public class ServerResponse {
    /**
     * Reset to "" by reset, together with the buffers.
     */
    protected String pendingText = "";
    protected String pendingDetail = "";

    private String name;
    private Object config;
    private Object errorHandler;
    private int writeMode;
    private Vector<String[]> headers = new Vector<String[]>();
    private StringBuffer output = new StringBuffer();
    private StringBuffer log = new StringBuffer();

    public ServerResponse(String name, Object config, Object errorHandler) {
        this.name = name;
        this.config = config;
        this.errorHandler = errorHandler;
    }

    /** The base knows WriteMode and Output; other keys read as "". */
    protected String handleOption(PropertyLine line) throws ConfigException {
        if (line.matchesKey("WriteMode")) {
            // Without a value, the current mode is returned as a decimal string. With a value, the
            // mode is set and the method returns "".
            if (line.isValueless()) {
                return "" + writeMode;
            }
            setWriteMode(line.getIntValue());
        } else if (line.matchesKey("Output") && line.isValueless()) {
            // Output can only be read. A line that gives Output a value falls through to "", as
            // does any other key.
            return output.toString();
        }
        return "";
    }

    protected void reset() {
        headers.removeAllElements();
        output.setLength(0);
        log.setLength(0);
        pendingText = "";
        pendingDetail = "";
    }

    protected void setWriteMode(int mode) {
        this.writeMode = mode;
    }

    protected void appendOutput(String text) {
        output.append(text);
    }

    public void addHeader(String name, String value) {
        headers.addElement(new String[] { name, value });
    }

    public void logMessage(String level, String task, String object, String text) {
        appendLog(level + " " + task + " " + object + ": " + text);
    }

    public void logBinary(String level, String task, String object, byte[] binary) {
        // Only the length of binary is logged, 0 for null, never its bytes; 16 bytes log as "...:
        // 16 bytes".
        appendLog(level + " " + task + " " + object + ": " + (binary == null ? 0 : binary.length) + " bytes");
    }

    public void logStatus(int statusCode, String text) {
        appendLog(statusCode + " " + text);
    }

    public void logArray(String level, String[] words, String phrase, boolean[] flags) {
        StringBuffer sb = new StringBuffer(level).append(' ').append(phrase);
        // A null or empty words array leaves just "level phrase". For ["a","b"] the line reads
        // "level phrase: a, b".
        for (int i = 0; words != null && i < words.length; i++) {
            sb.append(i == 0 ? ": " : ", ").append(words[i]);
        }
        appendLog(sb.toString());
    }

    private void appendLog(String line) {
        // Every log entry ends with a newline, so the log reads one event per line.
        log.append(line).append('\n');
    }
}
