/*
 * Stores settings given through setters and unescapes percent-encoded UTF-8 protocol packets,
 * keeping '+' literal.
 */
package AlbeRix;

import java.net.URLDecoder;

/**
 * Packet engine behind LoggingEngineAdapter.
 */
public class ProtocolEngine {
    public boolean initializing;

    private EngineEvents events;
    private Object owner;
    private boolean enabled;
    private int primaryValue;
    private String primaryText;
    private int secondaryValue;
    private String secondaryText;

    /**
     * The other settings keep their Java defaults (false, 0, null) until their setters run.
     */
    public ProtocolEngine(EngineEvents events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setEnabled(boolean enabled) throws SshException {
        this.enabled = enabled;
    }

    public void setPrimaryValue(int primaryValue) throws SshException {
        this.primaryValue = primaryValue;
    }

    public void setPrimaryText(String primaryText) throws SshException {
        this.primaryText = primaryText;
    }

    public void setSecondaryValue(int secondaryValue) throws SshException {
        this.secondaryValue = secondaryValue;
    }

    public void setSecondaryText(String secondaryText) throws SshException {
        this.secondaryText = secondaryText;
    }

    /** Unescapes a protocol packet: %XX sequences are UTF-8 bytes; '+' stays as it is. */
    public String unescape(String packet) throws SshException {
        try {
            // URLDecoder would read '+' as a space, so each '+' is re-escaped as %2B first:
            // "a+b%20c" becomes "a%2Bb%20c", then decodes to "a+b c".
            return URLDecoder.decode(packet.replace("+", "%2B"), "UTF-8");
        } catch (Exception ex) {
            // A malformed sequence such as "%G1" or a trailing "%", or a null packet failing in
            // replace, ends here as SshException 1020.
            throw new SshException(1020, "Malformed escape in packet: " + SshException.describe(ex));
        }
    }
}
