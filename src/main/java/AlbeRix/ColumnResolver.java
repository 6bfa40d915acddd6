package AlbeRix;

import java.util.List;

/** Resolves the table of every column reference of a statement. */
public class ColumnResolver extends CriteriaVisitor
{
    private final ExecutionState executionState;

    public ColumnResolver(CriteriaVisitor parent, List<Exception> results, ExecutionState executionState)
    {
        super(parent, results);
        this.executionState = executionState;
    }

    @Override
    public void visit(Criteria criteria, ExecutionState executionState) throws Exception
    {
        throw new UnsupportedOperationException();
    }
}
