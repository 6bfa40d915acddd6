package AlbeRix;

import java.util.List;

/** A pass over a parsed statement; errors are collected in results. */
public abstract class CriteriaVisitor
{
    protected final List<Exception> results;

    /**
     * parent is not kept. results is stored as given, so errors land in the caller's list.
     */
    public CriteriaVisitor(CriteriaVisitor parent, List<Exception> results)
    {
        this.results = results;
    }

    public abstract void visit(Criteria criteria, ExecutionState executionState) throws Exception;
}
