/*
 * Wraps an ArchiveEngine behind unchecked calls. The constructor creates the engine and applies
 * default properties while engine events are muted. Each public method forwards to the engine and
 * rethrows its SshException as ComponentException. Engine progress callbacks reach the listener if
 * one was given.
 */
package AlbeRix;

public class ArchiveWriter implements ArchiveEngineEvents {

    private ArchiveEngine writer = null;
    private ArchiveProgressListener listener = null;

    public ArchiveWriter() {
        this(null);
    }

    public ArchiveWriter(ArchiveProgressListener listener) {
        this(listener, null);
    }

    /**
     * When no attachment is given, the wrapper itself is handed to the engine as the attachment,
     * as well as being its event sink.
     */
    public ArchiveWriter(ArchiveProgressListener listener, Object attachment) {
        this.listener = listener;
        try {
            // Create the engine instance.
            writer = new ArchiveEngine(this, attachment == null ? this : attachment);

            // Prevent any listener calls from executing.
            writer.eventsSuppressed = true;

            // Set properties.
            writer.setTraceEnabled(false);
            // The event suppression set just above covers these setters, so any event they raise
            // is not passed on to the listener.
            writer.setArchiveFile("");
            writer.setBaseDirectory("");
            writer.setFileName("");
            writer.setCompressionLevel(0);
            writer.setFileMode("0755");
            writer.setRecursive(false);
            writer.setArchiveType(1);

        } catch (SshException e) {
        }

        // Enable listener calls.
        writer.eventsSuppressed = false;
    }

    /** Starts a new run: the engine drops the content and output of the last one. */
    public void begin() {
        try {
            writer.reset();
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    public void setContent(byte[] fileContents) {
        try {
            // The array is cloned so later changes the caller makes to its own array do not reach
            // the engine; null is passed through as null.
            writer.setContent(fileContents != null
                    ? fileContents.clone()
                    : null);
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    public byte[] getContent() {
        return writer.getContent();
    }

    public void setCompressionLevel(int level) {
        try {
            writer.setCompressionLevel(level);
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    public String encodeName(String fileName) {
        try {
            // The name is handed to the engine's config call, and its string result is returned as
            // is.
            return writer.config(fileName);
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    public void finish() {
        try {
            writer.finish();
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    public void flush() {
        try {
            writer.flush();
        } catch (SshException e) {
            throw new ComponentException(e);
        }
    }

    @Override
    public void onProgress(int progress) {
        // With no listener, as after the no-argument constructor, progress reports are dropped.
        if (listener != null) {
            listener.onProgress(progress);
        }
    }
}
