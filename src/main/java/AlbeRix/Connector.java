package AlbeRix;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The listening socket of a server and the client sockets of its sessions, by session id.
 */
public class Connector {
    private ServerSocket socket;
    private Hashtable<String, Socket> clients = new Hashtable<String, Socket>();

    public Connector(ServerSocket socket) {
        this.socket = socket;
    }

    void add(String id, Socket client) {
        clients.put(id, client);
    }

    /** Sends bytes to the client of a session. */
    public void send(String id, byte[] b, int offset, int len) throws IOException {
        Socket s = clients.get(id);
        if (s != null) {
            s.getOutputStream().write(b, offset, len);
        }
    }

    /** Closes the connection of a session. */
    public void close(String id) {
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
        Vector<String> ids = new Vector<String>(clients.keySet());
        for (int i = 0; i < ids.size(); i++) {
            close(ids.elementAt(i));
        }
    }

    /** Closes the listening socket; a second call does nothing. */
    public synchronized void stop() {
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
