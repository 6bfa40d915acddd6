package AlbeRix;

import java.util.List;

/** Resolves the object names a statement refers to against the metadata. */
public class NameResolver
{
    private final Object scope;
    private final List<Exception> errors;

    /**
     * Stores the errors list itself, not a copy; it stays the caller's list.
     */
    public NameResolver(Object scope, List<Exception> errors)
    {
        this.scope = scope;
        this.errors = errors;
    }

    public void resolve(Criteria node, MetaDataProvider metaData)
    {
        throw new UnsupportedOperationException();
    }
}
