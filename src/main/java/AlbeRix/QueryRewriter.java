/*
 * Base of statement rewriting passes: subclasses pick statements with isApplicable and rewrite
 * them in visitStatement, adding errors to the caller's list; isQuery tests for a QueryDefinition.
 */
package AlbeRix;

import java.util.List;

/** A rewriting pass over statements; errors are collected. */
public abstract class QueryRewriter
{
    protected final MetaDataProvider metaData;
    protected final List<Exception> errors;

    public QueryRewriter(QueryRewriteKind kind, MetaDataProvider metaData, List<Exception> errors)
    {
        this.metaData = metaData;
        this.errors = errors;
    }

    protected abstract void visitStatement(QueryNode statement);

    protected abstract boolean isApplicable(QueryNode statement);

    protected boolean isQuery(QueryNode statement)
    {
        return statement instanceof QueryDefinition;
    }
}
