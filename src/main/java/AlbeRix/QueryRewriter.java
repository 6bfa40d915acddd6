package AlbeRix;

import java.util.List;

/** A rewriting pass over statements; errors are collected. */
public abstract class QueryRewriter
{
    protected final QueryRewriteKind kind;
    protected final MetaDataProvider metaData;
    protected final List<Exception> errors;

    public QueryRewriter(QueryRewriteKind kind, MetaDataProvider metaData, List<Exception> errors)
    {
        this.kind = kind;
        this.metaData = metaData;
        this.errors = errors;
    }

    public QueryRewriteKind getKind()
    {
        return this.kind;
    }

    public void rewrite(QueryNode statement)
    {
        if (isApplicable(statement))
            visitStatement(statement);
    }

    protected abstract void visitStatement(QueryNode statement);

    protected abstract boolean isApplicable(QueryNode statement);

    protected boolean isQuery(QueryNode statement)
    {
        return statement instanceof QueryDefinition;
    }
}
