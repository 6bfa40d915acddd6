package AlbeRix;

/** Decides which nodes of a tree are replaced, and by what. */
public interface ReplacementVisitor
{
    /**
     * Both calls get the node's parent, so a decision can depend on where the node sits.
     */
    boolean matches(Database expr, Database parent);

    Database replace(Database expr, Database parent);
}
