package AlbeRix;

/**
 * Base of the sinks that decide per row and element what passes to their target.
 * Elements of excludeNamespace are left out by the subclasses that look at namespaces.
 */
abstract class FilteringSink {
    protected SinkTarget target;
    protected String excludeNamespace;
    /**
     * The constructor does not set this, so it stays 0 until a subclass assigns it.
     */
    protected int limit;

    FilteringSink(SinkTarget target, String excludeNamespace) {
        this.target = target;
        this.excludeNamespace = excludeNamespace;
    }

    protected abstract boolean isActive();

    protected abstract void write(int code, String data);

    protected abstract SinkElement transform(SinkElement element);

    public abstract boolean accepts(int row, SinkElement element);

    /** Unbinds the target; nothing is written after this. */
    public void close() {
        // After this the target is null, so a subclass writing later would hit a null target.
        target = null;
    }
}
