package AlbeRix;

/**
 * Listener handed to SshSession; it takes the same events as a SessionListener.
 */
public interface SessionObserver extends SessionListener {
}
