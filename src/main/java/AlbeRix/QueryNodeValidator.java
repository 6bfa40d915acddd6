/*
 * Runs a validation pass over Criteria nodes: visit hands a node to the subclass's apply step only
 * when its accepts test returns true. The errors list is the caller's own list, held as given, so
 * whatever subclasses add reaches the caller.
 */
package AlbeRix;

import java.util.List;

/** A validation pass over statements: apply runs on the nodes it accepts; errors are collected. */
public abstract class QueryNodeValidator implements QueryVisitor
{
    protected final MetaDataProvider metaData;
    protected final List<Exception> errors;

    public QueryNodeValidator(ValidatorKind kind, MetaDataProvider metaData, List<Exception> errors)
    {
        this.metaData = metaData;
        this.errors = errors;
    }

    @Override
    public void visit(Criteria exp, MetaDataProvider provider) throws Exception
    {
        if (accepts(exp))
            apply(exp);
    }

    protected abstract boolean accepts(Criteria node);

    protected abstract void apply(Criteria node);

    /**
     * True only when the node has a table and that table is a reference; a node with no table
     * gives false, and the same holds for hasSubquery.
     */
    protected boolean hasObjectReference(Criteria node)
    {
        TableRef table = node.getTableRef();
        return table != null && table.isReference();
    }

    protected boolean hasSubquery(Criteria node)
    {
        TableRef table = node.getTableRef();
        return table != null && table.isSubquery();
    }
}
