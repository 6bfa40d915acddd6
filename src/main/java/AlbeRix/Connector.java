package AlbeRix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The listening socket of a server and the client sockets of its sessions, by session id.
 */
public class Connector {
    private ServerSocket socket;
    private SSLContext sslContext;
    private boolean authenticateClients;
    /**
     * Hashtable makes each get, put and remove synchronized, but not sequences of them such as
     * closeAll.
     */
    private Hashtable<String, Socket> clients = new Hashtable<String, Socket>();

    public Connector(ServerSocket socket, SSLContext sslContext, boolean authenticateClients) {
        this.socket = socket;
        this.sslContext = sslContext;
        this.authenticateClients = authenticateClients;
    }

    /** The stream to read a session's client from, or null once the connection is closed. */
    InputStream input(String id) throws IOException {
        Socket s = clients.get(id);
        // Null when the session is unknown or already closed.
        return s == null ? null : s.getInputStream();
    }

    /**
     * Turns a session's connection into TLS, as the server side, and runs the handshake; consumed
     * holds the client's TLS bytes already read from the connection.
     */
    public void startTls(String id, byte[] consumed) throws IOException {
        Socket plain = clients.get(id);
        // consumed is replayed before the socket's stream so the handshake sees the client's first
        // TLS bytes; true closes the plain socket with the TLS one.
        SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, new ByteArrayInputStream(consumed), true);
        // Set before the handshake so it applies to it.
        tls.setNeedClientAuth(authenticateClients);
        tls.startHandshake();
        // Replaces the plain socket, so later send and input go through TLS.
        clients.put(id, tls);
    }

    void add(String id, Socket client) {
        clients.put(id, client);
    }

    /** Sends bytes to the client of a session. */
    public void send(String id, byte[] b, int offset, int len) throws IOException {
        Socket s = clients.get(id);
        // For an unknown or closed session the bytes are dropped silently.
        if (s != null) {
            s.getOutputStream().write(b, offset, len);
        }
    }

    /** Closes the connection of a session. */
    public void close(String id) {
        // Removed first, so the id is gone even if closing fails.
        Socket s = clients.remove(id);
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ex) {
            // already closed
        }
    }

    public void closeAll() {
        // Iterates a copy of the ids because close removes entries.
        Vector<String> ids = new Vector<String>(clients.keySet());
        for (int i = 0; i < ids.size(); i++) {
            close(ids.elementAt(i));
        }
    }

    /** Closes the listening socket; a second call does nothing. */
    public synchronized void stop() {
        // Null marks stopped; client sockets stay open until closeAll.
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ex) {
            // already closed or broken; nothing left to release
        }
        socket = null;
    }
}
