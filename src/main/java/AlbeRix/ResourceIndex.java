package AlbeRix;

/**
 * Names of the class-path resources of the connection hierarchy, each with a leading '/'.
 */
public final class ResourceIndex {
    /**
     * Order is Authentication, then Connection. The leading '/' makes each name absolute for
     * Class.getResource.
     */
    public static final String[] HIERARCHY_CONTEXTS = { "/Authentication", "/Connection" };

    private ResourceIndex() {
    }
}
