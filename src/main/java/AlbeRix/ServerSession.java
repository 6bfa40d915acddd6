package AlbeRix;

import java.io.IOException;
import java.net.Socket;

/**
 * One client connection of a SocketServer: runs the exchange, then closes the socket, leaves the
 * server's session table and tells the server.
 */
public abstract class ServerSession implements Runnable {
    protected SocketServer server;
    protected Socket socket;
    protected Object lock;
    protected String address;

    public ServerSession(SocketServer server, Socket socket, Object lock, String address) {
        this.server = server;
        this.socket = socket;
        this.lock = lock;
        this.address = address;
    }

    /** Runs the exchange with the client until it ends. */
    protected abstract void serve() throws IOException;

    public void run() {
        try {
            serve();
        } catch (Exception ex) {
            // The code comes from an SshException, else 0.
            server.reportError(ex instanceof SshException ? ((SshException) ex).getCode() : 0, SshException.describe(ex));
        } finally {
            try {
                // The socket is closed first, whether serve ended normally or threw.
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
            // The table is changed under the lock passed in, which every other change to it has to
            // share.
            synchronized (lock) {
                server.getSessionTable().remove(address);
            }
            // Called after removal, so the table no longer holds the address when the server is
            // told.
            server.onSessionClosed(address);
        }
    }
}
