/*
 * Stores four settings through its setters and reads them back as text by name through
 * getProperty; the setters only assign fields.
 */
package AlbeRix;

/**
 * SSH port-forwarding control behind ForwardingListener.
 */
public class ForwardingControl {
    public boolean initializing;

    private ForwardingEvents events;
    private Object owner;
    private boolean active;
    private boolean keepAlive;
    private int timeout;
    private boolean secure;

    public ForwardingControl(ForwardingEvents events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setActive(boolean active) throws SshException {
        this.active = active;
    }

    public void setKeepAlive(boolean keepAlive) throws SshException {
        this.keepAlive = keepAlive;
    }

    public void setTimeout(int timeout) throws SshException {
        this.timeout = timeout;
    }

    public void setSecure(boolean secure) throws SshException {
        this.secure = secure;
    }

    /** The value of a named property. */
    public String getProperty(String name) throws SshException {
        // names and values are parallel arrays, so a timeout of 30 is returned for "Timeout" as
        // "30"; an unknown name throws code 1010.
        String[] names = { "Active", "KeepAlive", "Timeout", "Secure" };
        String[] values = { "" + active, "" + keepAlive, "" + timeout, "" + secure };
        int i = StringUtil.indexOf(names, name);
        if (i >= 0) {
            return values[i];
        }
        throw new SshException(1010, "Unknown property: " + name);
    }
}
