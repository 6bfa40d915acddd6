package AlbeRix;

import java.util.Vector;

/**
 * Configuration engine behind ConfigWrapper: holds the settings, parses the applied value into
 * entries and XML nodes, and decrypts protected values.
 */
public class ConfigEngine {
    public boolean initializing;

    private ConfigCallback events;
    private Object owner;
    private boolean loggingEnabled;
    private boolean runningInUnitTest;
    private String serverValue;
    private String configPath;
    private String homeDirectory;
    private String workingDirectory;
    private boolean debugMode;
    private boolean expressionsUseColumnIndex;
    private String userName;
    private String password;
    private String domain;
    private String locale;

    public ConfigEngine(ConfigCallback events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setLoggingEnabled(boolean loggingEnabled) throws ConfigException {
        this.loggingEnabled = loggingEnabled;
    }

    public void setRunningInUnitTest(boolean runningInUnitTest) throws ConfigException {
        this.runningInUnitTest = runningInUnitTest;
    }

    public void setServerValue(String serverValue) throws ConfigException {
        this.serverValue = serverValue;
    }

    public void setConfigPath(String configPath) throws ConfigException {
        this.configPath = configPath;
    }

    public void setHomeDirectory(String homeDirectory) throws ConfigException {
        this.homeDirectory = homeDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) throws ConfigException {
        this.workingDirectory = workingDirectory;
    }

    public void setDebugMode(boolean debugMode) throws ConfigException {
        this.debugMode = debugMode;
    }

    public void setExpressionsUseColumnIndex(boolean expressionsUseColumnIndex) throws ConfigException {
        this.expressionsUseColumnIndex = expressionsUseColumnIndex;
    }

    public void setUserName(String userName) throws ConfigException {
        this.userName = userName;
    }

    public void setPassword(String password) throws ConfigException {
        this.password = password;
    }

    public void setDomain(String domain) throws ConfigException {
        this.domain = domain;
    }

    public void setLocale(String locale) throws ConfigException {
        this.locale = locale;
    }

    private String currentValue = "";
    private Vector entries = new Vector();
    private Vector nodes = new Vector();

    public void applyValue(String value) throws ConfigException {
        this.currentValue = value;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    /** The name/value entries (ConfigEntry) found by process(). */
    public Vector getEntries() {
        return entries;
    }

    /** The XML nodes (XmlNode) found by process(). */
    public Vector getNodes() {
        return nodes;
    }

    /** Parses the current value into entries and nodes. */
    public void process() throws ConfigException {
        throw new UnsupportedOperationException();
    }

    public String decrypt(String encrypted) throws ConfigException {
        throw new UnsupportedOperationException();
    }

    public boolean isEncrypted(String value) throws ConfigException {
        throw new UnsupportedOperationException();
    }
}
