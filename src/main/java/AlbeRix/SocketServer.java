package AlbeRix;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * TCP server core: a listening port, one ServerSession per accepted connection kept by id, and
 * settings handled by handleProperty.
 */
public abstract class SocketServer {
    /**
     * Keyed by the remote host address and port; the accept thread adds to it while holding
     * sessionLock.
     */
    protected Hashtable sessions = new Hashtable();
    protected Object sessionLock = new Object();
    protected Object eventDelegate;

    private int timeout;
    private int localPort;
    private ServerSocket listener;

    public SocketServer(Object kernel, Object context) {
        this.eventDelegate = context;
    }

    /** Applies the default settings. */
    public void initialize() {
        // A timeout of 0 means accepted sockets never time out, and port 0 lets the system pick a
        // free port.
        setTimeout(0);
        setLocalPort(0);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public Hashtable getSessionTable() {
        return sessions;
    }

    /** The open session with the given id, or null. */
    public ServerSession getSession(String id) {
        if (id == null) {
            return null;
        }
        return (ServerSession) sessions.get(id);
    }

    /** Reports an error that is not thrown to the caller. */
    public void reportError(int code, String message) {
        onMessageError("", code, message);
    }

    /** Opens or closes the listening socket and its accept thread. */
    public void setListening(boolean listening) {
        // Closing the listener makes accept throw, which ends the accept thread. Sessions already
        // open are not closed here.
        if (!listening) {
            try {
                if (listener != null) {
                    listener.close();
                }
            } catch (IOException ex) {
                // already closed
            }
            listener = null;
            return;
        }
        // Already listening: a second call does nothing, even when the port has changed since.
        if (listener != null) {
            return;
        }
        try {
            listener = new ServerSocket(localPort);
        } catch (IOException ex) {
            throw new SshException(ex);
        }
        // The thread keeps its own reference, since listener is set to null when listening stops.
        final ServerSocket server = listener;
        Thread t = new Thread("listener " + localPort) {
            public void run() {
                try {
                    while (true) {
                        Socket s = server.accept();
                        // Timeout is in seconds and the socket takes milliseconds: 30 becomes
                        // 30000. It is read per accepted socket, so a change applies to later
                        // connections only.
                        s.setSoTimeout(timeout * 1000);
                        // The same text is the session key and part of the session thread's name.
                        String address = s.getInetAddress().getHostAddress() + ":" + s.getPort();
                        ServerSession session = createSession(s, address);
                        synchronized (sessionLock) {
                            sessions.put(address, session);
                        }
                        Thread st = new Thread(session, "session " + address);
                        // Daemon threads do not keep the JVM running after the main threads end.
                        st.setDaemon(true);
                        st.start();
                    }
                } catch (IOException ex) {
                    // the listening socket was closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** The base knows LocalPort and Timeout; other keys read as "". */
    protected String handleProperty(PropertyLine line) throws SshException {
        if (line.matchesKey("LocalPort")) {
            if (line.isValueless()) {
                return "" + localPort;
            }
            setLocalPort(line.getIntValue());
        } else if (line.matchesKey("Timeout")) {
            if (line.isValueless()) {
                return "" + timeout;
            }
            setTimeout(line.getIntValue());
        }
        return "";
    }

    /** Creates the session of an accepted connection. */
    protected abstract ServerSession createSession(Socket socket, String address);

    protected abstract void onMessageStatus(String id, int code, boolean[] senderIsClient);

    protected abstract void onMessageText(String id, int languageId, String text);

    protected abstract void onMessageError(String id, int code, String data);

    protected abstract void onMessageWarning(String id, int code, String data);

    public abstract void onSessionClosed(String id);
}
