/*
 * Runs a TCP listener that gives each accepted socket its own session and its own daemon thread.
 * start opens a ServerSocket on the configured port, wraps it in a Connector with the SSL context
 * and the client-authentication flag, and starts one listener thread. For each accepted socket,
 * serve numbers the connection, registers it with the connector and in the sessions table, and
 * feeds the bytes it reads into the session the subclass creates. The port, SSL context and
 * client-authentication flag are read when start runs, so they must be set before it. The
 * connector and the sessions table are shared by the listener thread and every session thread.
 */
package AlbeRix;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import javax.net.ssl.SSLContext;

/**
 * TCP server core: listening options, the connector, users, providers and databases.
 * Subclasses create one session per client connection.
 */
public abstract class ServerBase implements RemotingService {
    /**
     * The listener loop checks this before each accept. Because accept blocks, setting it true
     * ends the loop only after the next accept returns.
     */
    protected boolean stopped;
    /**
     * Null until start runs, which is why closeConnections checks it first.
     */
    protected Connector connector;
    protected UserManager userManager = new UserManager();
    protected ProviderRegistry providers = new ProviderRegistry();
    protected DatabaseList databases = new DatabaseList();
    /** The open sessions by id. */
    protected Hashtable<String, ByteOutput> sessions = new Hashtable<String, ByteOutput>();
    /**
     * Incremented in serve on the listener thread, so ids follow accept order.
     */
    private int sessionCount;

    private String protocolName;
    private int listeningPort;
    private boolean sslAuthenticateClients;
    private boolean keepAlive;
    private int keepAliveTime;
    private int keepAliveInterval;
    private int maxConnections;
    private int maxThreads;
    private long sessionTimeout;
    private long idleTcpTimeout;
    private int maxSessions;
    private int maxUsers;
    private int maxDatabases;
    private String allowedIpAddresses = "";
    private int outBufferSize;
    private String sslCipherSuites = "";
    private int sslProtocols;
    private boolean dynamicIpBlocking;
    private SSLContext sslContext;
    /**
     * Filled by addOption, keyed by the text before the first '='.
     */
    private Hashtable<String, String> options = new Hashtable<String, String>();

    protected ServerBase(String protocolName) {
        this.protocolName = protocolName;
    }

    /** Creates the session that handles the bytes of one client connection. */
    protected abstract ByteOutput createSession(String id);

    /** Closes every open client connection. */
    protected void closeConnections(boolean force) {
        // Before start has set the connector there is nothing to close, so the call does nothing.
        if (connector != null) {
            connector.closeAll();
        }
    }

    /**
     * Listens on the listening port: each client gets a session, which is flushed once to greet
     * the client and then after each block of bytes read.
     */
    public void start() throws IOException {
        // The port is bound here on the caller's thread, so a port already in use makes start
        // itself throw IOException, not the listener.
        final ServerSocket server = new ServerSocket(listeningPort);
        connector = new Connector(server, sslContext, sslAuthenticateClients);
        // Cleared before the listener starts so that its loop runs.
        stopped = false;
        Thread t = new Thread(protocolName + " listener") {
            public void run() {
                try {
                    while (!stopped) {
                        // serve returns as soon as the session thread has started, so the loop
                        // goes straight back to accept without waiting on the client.
                        serve(server.accept());
                    }
                } catch (IOException ex) {
                    // the listening socket was closed
                }
            }
        };
        // As a daemon thread, the listener does not keep the JVM alive on its own.
        t.setDaemon(true);
        t.start();
    }

    private void serve(final Socket socket) {
        // Pre-increment makes the first connection's id "1", the next "2", and so on.
        final String id = String.valueOf(++sessionCount);
        // The socket is registered before the session thread starts, so connector.input(id) finds
        // it on the first round.
        connector.add(id, socket);
        final ByteOutput session = createSession(id);
        sessions.put(id, session);
        Thread t = new Thread(protocolName + " session " + id) {
            public void run() {
                try {
                    // This flush comes before any read, so the session can greet the client before
                    // the client sends anything.
                    session.flush();
                    byte[] buf = new byte[8192];
                    InputStream in;
                    int n;
                    // The input is fetched from the connector again each round. The loop ends when
                    // the connector no longer knows the id (null), at end of stream (-1), or when
                    // read returns 0.
                    while ((in = connector.input(id)) != null && (n = in.read(buf)) > 0) {
                        session.write(buf, 0, n);
                        session.flush();
                    }
                } catch (Exception ex) {
                    // the client went away or the session failed; its connection closes
                } finally {
                    // Runs on every exit, errors included, so a finished connection leaves both
                    // the sessions table and the connector.
                    sessions.remove(id);
                    connector.close(id);
                }
            }
        };
        // As a daemon thread, an open session does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** The SSL context for client connections, or null when SSL is not set up. */
    public SSLContext getSslContext() {
        return sslContext;
    }

    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void setListeningPort(int port) {
        this.listeningPort = port;
    }

    public void setSslAuthenticateClients(boolean value) {
        this.sslAuthenticateClients = value;
    }

    public void setKeepAlive(boolean value) {
        this.keepAlive = value;
    }

    public void setKeepAliveTime(int value) {
        this.keepAliveTime = value;
    }

    public void setKeepAliveInterval(int value) {
        this.keepAliveInterval = value;
    }

    public void setMaxConnections(int value) {
        this.maxConnections = value;
    }

    public void setMaxThreads(int value) {
        this.maxThreads = value;
    }

    public void setSessionTimeout(long millis) {
        this.sessionTimeout = millis;
    }

    public void setIdleTcpTimeout(long millis) {
        this.idleTcpTimeout = millis;
    }

    public void setMaxSessions(int value) {
        this.maxSessions = value;
    }

    public void setMaxUsers(int value) {
        this.maxUsers = value;
    }

    public void setMaxDatabases(int value) {
        this.maxDatabases = value;
    }

    public void setAllowedIpAddresses(String value) {
        this.allowedIpAddresses = value;
    }

    public void setOutBufferSize(int value) {
        this.outBufferSize = value;
    }

    public void setSslCipherSuites(String value) {
        this.sslCipherSuites = value;
    }

    public void setSslProtocols(int value) {
        this.sslProtocols = value;
    }

    public void setDynamicIpBlocking(boolean value) {
        this.dynamicIpBlocking = value;
    }

    /** Stores an option given as "key=value". */
    protected void addOption(String option) {
        // Splits at the first '=' only. "a=b=c" stores key "a" with value "b=c", and "flag" stores
        // "flag" with "". A repeated key replaces the earlier value.
        int eq = option.indexOf('=');
        if (eq < 0) {
            options.put(option, "");
        } else {
            options.put(option.substring(0, eq), option.substring(eq + 1));
        }
    }
}
