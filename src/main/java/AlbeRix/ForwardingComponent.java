package AlbeRix;

/**
 * Forwards messages and records to a remote host; engine behind EventForwardingClient.
 */
public class ForwardingComponent {
    public boolean initializing;

    private ForwardingClientEvents events;
    private Object owner;
    private boolean runtimeLicenseEnabled;
    private String configurationString;
    private String firstLine;
    private String lastLine;
    private String logFile;
    private boolean singleLine;

    public ForwardingComponent(ForwardingClientEvents events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setRuntimeLicenseEnabled(boolean runtimeLicenseEnabled) throws ComponentException {
        this.runtimeLicenseEnabled = runtimeLicenseEnabled;
    }

    public void setConfigurationString(String configurationString) throws ComponentException {
        this.configurationString = configurationString;
    }

    public void setFirstLine(String firstLine) throws ComponentException {
        this.firstLine = firstLine;
    }

    public void setLastLine(String lastLine) throws ComponentException {
        this.lastLine = lastLine;
    }

    public void setLogFile(String logFile) throws ComponentException {
        this.logFile = logFile;
    }

    public void setSingleLine(boolean singleLine) throws ComponentException {
        this.singleLine = singleLine;
    }

    public void send(OutboundMessage message) throws ComponentException {
        throw new UnsupportedOperationException();
    }

    /** Reads ("name") or sets ("name=value") a setting by name. */
    public String config(String setting) throws ComponentException {
        throw new UnsupportedOperationException();
    }
}
