package AlbeRix;

/**
 * A message, or a record addressed to a host and port with a protocol, to be sent.
 */
public class OutboundMessage {
    public final String message;
    public final int protocol;
    public final String host;
    public final String port;
    public final String recordInfo;

    /**
     * A plain message: protocol 0, with empty host, port and record info.
     */
    public OutboundMessage(String message) {
        this.message = message;
        this.protocol = 0;
        this.host = "";
        this.port = "";
        this.recordInfo = "";
    }

    /**
     * A record addressed to a host and port; the message stays empty and the port is kept as text.
     */
    public OutboundMessage(int protocol, String host, String port, String recordInfo) {
        this.message = "";
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.recordInfo = recordInfo;
    }
}
