package AlbeRix;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The listening socket of a server.
 */
public class Connector {
    private ServerSocket socket;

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
