/*
 * Stores codec settings through setters and converts strings with them. convertString passes the
 * current mode, key, IV and format, with a fixed true flag, to TextEngine.crypt and returns its
 * result. Any failure is first reported as error event 1, unless initializing is set, and then
 * thrown as a ConfigException with code 1. The setters must run before convertString; values are
 * passed on as given, null included.
 */
package AlbeRix;

/**
 * Key/IV string codec behind ConnectionWrapper.
 */
public class ConnectionCodec {
    /**
     * When true, conversion failures are not sent to onError but are still thrown.
     */
    public boolean initializing;

    private ConnectionEventListener events;
    private Object owner;
    private boolean enabledOption;
    private int modeValue;
    private int typeValue;
    private String textValue;
    private byte[] inputBytes;
    private byte[] keyBytes;
    private byte[] ivBytes;
    private String inputText;
    private String outputText;
    private boolean overwriteOption;
    private int formatValue;
    private boolean strictOption;

    public ConnectionCodec(ConnectionEventListener events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setEnabledOption(boolean enabledOption) throws ConfigException {
        this.enabledOption = enabledOption;
    }

    public void setModeValue(int modeValue) throws ConfigException {
        this.modeValue = modeValue;
    }

    public void setTypeValue(int typeValue) throws ConfigException {
        this.typeValue = typeValue;
    }

    public void setTextValue(String textValue) throws ConfigException {
        this.textValue = textValue;
    }

    public void setInputBytes(byte[] inputBytes) throws ConfigException {
        this.inputBytes = inputBytes;
    }

    public void setKeyBytes(byte[] keyBytes) throws ConfigException {
        this.keyBytes = keyBytes;
    }

    public void setIvBytes(byte[] ivBytes) throws ConfigException {
        this.ivBytes = ivBytes;
    }

    public void setInputText(String inputText) throws ConfigException {
        this.inputText = inputText;
    }

    public void setOutputText(String outputText) throws ConfigException {
        this.outputText = outputText;
    }

    public void setOverwriteOption(boolean overwriteOption) throws ConfigException {
        this.overwriteOption = overwriteOption;
    }

    public void setFormatValue(int formatValue) throws ConfigException {
        this.formatValue = formatValue;
    }

    public void setStrictOption(boolean strictOption) throws ConfigException {
        this.strictOption = strictOption;
    }

    /** Converts a string with the current key, IV, mode and format. */
    public String convertString(String value) throws ConfigException {
        try {
            // The key, IV, mode and format are read at call time, so changing them between calls
            // changes later results.
            return TextEngine.crypt(modeValue, keyBytes, ivBytes, true, formatValue, value);
        } catch (Exception ex) {
            if (!initializing) {
                // The event goes out before the throw, so the listener sees the failure even if
                // the caller catches the exception.
                events.onError(1, SshException.describe(ex));
            }
            // Uses the same described text as the event, prefixed, with code 1.
            throw new ConfigException(ex, 1, "Cannot convert the value: " + SshException.describe(ex));
        }
    }
}
