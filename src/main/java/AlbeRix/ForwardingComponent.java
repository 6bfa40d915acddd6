/*
 * Text is sent either as a record or as a plain message, and the target lives in fields that both
 * send and config read and write. A message whose host is non-empty acts as a record: it stores
 * protocol, host and port as the target and sends its recordInfo. A later message with an empty
 * host sends its message text to that stored target. config reads or changes the same fields by
 * name, including RemoteHost, RemotePort and Protocol, so a target can also be set without a
 * record.
 */
package AlbeRix;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Forwards messages and records to a remote host; engine behind EventForwardingClient.
 * A record (protocol 0 TCP, 1 UDP, host, port) sends its text and makes that host the target of
 * later messages. The text goes out between FirstLine and LastLine, each line ended by CR LF, on
 * one line when SingleLine is set, and is appended to LogFile when one is set.
 */
public class ForwardingComponent {
    /**
     * While true, send raises no events but still throws on failure.
     */
    public boolean initializing;

    private ForwardingClientEvents events;
    private Object owner;
    private boolean runtimeLicenseEnabled;
    private String configurationString;
    private String firstLine;
    private String lastLine;
    private String logFile;
    private boolean singleLine;
    private int protocol;
    /**
     * An empty host means no target yet; send checks for this before sending.
     */
    private String remoteHost = "";
    private int remotePort;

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
        // The port is parsed as a decimal integer; this happens outside the try, so its failure is
        // not turned into error 302.
        if (message.host.length() > 0) {
            protocol = message.protocol;
            remoteHost = message.host;
            remotePort = Integer.parseInt(message.port);
        }
        if (remoteHost.length() == 0) {
            throw new ComponentException(301, "No remote host: send a record first or set RemoteHost");
        }
        String text = message.host.length() > 0 ? message.recordInfo : message.message;
        if (singleLine) {
            // "a\r\nb" becomes "a b"; a lone CR is left as is.
            text = text.replaceAll("\r?\n", " ");
        }
        // With FirstLine "BEGIN", an empty LastLine and text "x", this gives "BEGIN\r\nx\r\n".
        text = (firstLine.length() > 0 ? firstLine + "\r\n" : "") + text + "\r\n" + (lastLine.length() > 0 ? lastLine + "\r\n" : "");
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try {
            // Protocol 1 sends a single datagram; any other value opens a new TCP connection for
            // each send.
            if (protocol == 1) {
                DatagramSocket udp = new DatagramSocket();
                udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteHost), remotePort));
                udp.close();
            } else {
                Socket tcp = new Socket(remoteHost, remotePort);
                tcp.getOutputStream().write(data);
                tcp.close();
            }
            // The log gets the same bytes, appended only after the network send returns.
            if (logFile.length() > 0) {
                OutputStream log = new FileOutputStream(logFile, true);
                log.write(data);
                log.close();
            }
        } catch (Exception ex) {
            if (!initializing) {
                events.onError(302, SshException.describe(ex));
            }
            throw new ComponentException(302, "Cannot send to " + remoteHost + ":" + remotePort + ": " + SshException.describe(ex));
        }
        if (!initializing) {
            events.onData("sent", data);
        }
    }

    /** Reads ("name") or sets ("name=value") a setting by name. */
    public String config(String setting) throws ComponentException {
        // keys and values are parallel arrays, and the switch cases follow the same order, so
        // adding a setting means changing all three together.
        PropertyLine line = new PropertyLine(setting);
        String[] keys = { "FirstLine", "LastLine", "LogFile", "RemoteHost", "RemotePort", "Protocol", "SingleLine" };
        // values is a snapshot taken before any change: "RemotePort" returns the current port as
        // text, while "RemotePort=8080" sets it and returns "".
        String[] values = { firstLine, lastLine, logFile, remoteHost, "" + remotePort, "" + protocol, "" + singleLine };
        int i = settingIndex(line, keys, 300);
        if (line.isValueless()) {
            return values[i];
        }
        String v = line.getValue();
        switch (i) {
        case 0: firstLine = v; break;
        case 1: lastLine = v; break;
        case 2: logFile = v; break;
        case 3: remoteHost = v; break;
        case 4: remotePort = line.getIntValue(); break;
        case 5: protocol = line.getIntValue(); break;
        // Index 6, SingleLine.
        default: singleLine = line.getBooleanValue();
        }
        return "";
    }

    /** The index of the setting's key among the keys; an unknown key throws the code. */
    static int settingIndex(PropertyLine line, String[] keys, int code) throws ComponentException {
        // A negative index means the key is not in the list; ForwardingComponent passes code 300
        // for this case.
        int i = StringUtil.indexOf(keys, line.getKey());
        if (i < 0) {
            throw new ComponentException(code, "Unknown setting: " + line.getKey());
        }
        return i;
    }
}
