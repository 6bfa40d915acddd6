package AlbeRix;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Base of the file outputs. pendingLength is the length to which the file is cut back
 * when output restarts (0 = none); channel is the file's channel.
 */
abstract class AbstractOutput {
    protected long pendingLength = 0L;
    protected FileChannel channel;

    /** Drops a restart length that was never applied. */
    public void close() throws IOException {
        // Zero means no restart length is pending.
        pendingLength = 0L;
    }
}
