package AlbeRix;

import java.net.Socket;

/**
 * One client connection of a SocketServer.
 */
public abstract class ServerSession {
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
}
