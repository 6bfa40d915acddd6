package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Push-down planner of the engine: for a statement it asks, clause by clause, whether the source
 * can run it. What is not pushed stays pending for the client side.
 */
public abstract class BaseQueryTranslator
{
    protected ConnectionConfig connection;
    /**
     * deferredFilters holds the WHERE clauses left to the client; deferredSorts holds the ORDER BY
     * items.
     */
    protected final ArrayList<Object> deferredFilters = new ArrayList<Object>();
    protected final ArrayList<Object> deferredSorts = new ArrayList<Object>();
    /**
     * Each deferred clause with its kind, as returned by getPendingFilters.
     */
    private final Hashtable<Object, ClauseType> pendingFilters = new Hashtable<Object, ClauseType>();
    private QueryResultBuilder result;

    /** Plans the statement of the context: createResult, then the canPush* questions per clause. */
    public QueryResult execute(ExecutionContext executionContext) throws Exception
    {
        QueryDefinition query = executionContext.getQuery().getQueryDefinition();
        // createResult comes first, because the later setResultState calls change the result it
        // made.
        createResult(query);
        Expression where = query.getCondition();
        // A refused clause marks the result Partial and stays pending.
        if (where != null && !canPushWhere(where))
            defer(where, ClauseType.Where);
        for (JoinExpression join : query.getJoins())
        {
            if (!canPushJoin(join))
                defer(join, ClauseType.Join);
        }
        // a * is expanded into the object's fields while its columns are planned
        for (FieldExpression item : new ArrayList<FieldExpression>(query.getColumns()))
        {
            // Column references are asked as SelectFields; a * is always pushed, and any other
            // item counts as a formula.
            boolean pushed = (item instanceof ColumnRef) ? canPushSelectField(new SelectField(item.getTable(), item.getName(), item.getAlias()))
                : (item instanceof AllColumnsRef) || canPushFormula(item);
            // An unpushed column is not deferred; it only marks the result Partial.
            if (!pushed)
                setResultState(ResultState.Partial);
        }
        for (FieldExpression item : query.getGroupBy())
        {
            if (!canPushGrouping(item))
                defer(item, ClauseType.Grouping);
        }
        // HAVING is taken from the GROUP BY list.
        Expression having = query.getGroupBy().getExpression();
        if (having != null && !canPushHaving(having))
            defer(having, ClauseType.Having);
        for (FieldExpression item : query.getOrderBy())
        {
            // a sort on a function is a formula too
            Database sorted = (item instanceof OrderByItem) ? ((OrderByItem)item).getItem() : item;
            // Refused sorts are kept only in deferredSorts and are not entered in pendingFilters.
            if (!canPushSort(item) || (sorted instanceof FunctionExpression && !canPushFormula((FunctionExpression)sorted)))
            {
                setResultState(ResultState.Partial);
                this.deferredSorts.add(item);
            }
        }
        return this.result;
    }

    private void defer(Database clause, ClauseType type)
    {
        setResultState(ResultState.Partial);
        addUnpushedClause(clause, type);
        // Only WHERE clauses reach applyFilter; the other kinds are only recorded as pending.
        if (type == ClauseType.Where)
            applyFilter(clause);
    }

    // The base planner lets every clause through; subclasses refuse what their source cannot run.
    protected boolean canPushFormula(FieldExpression fieldExpression)
    {
        return true;
    }

    protected boolean canPushJoin(JoinExpression joinExpression)
    {
        return true;
    }

    protected boolean canPushSelectField(SelectField fieldName)
    {
        return true;
    }

    protected boolean canPushGrouping(Database clause)
    {
        return true;
    }

    protected boolean canPushHaving(Expression havingExpression)
    {
        return true;
    }

    protected boolean canPushWhere(Database clause)
    {
        return true;
    }

    protected boolean canPushSort(Database clause)
    {
        return true;
    }

    protected QueryResult createResult(QueryDefinition query)
    {
        this.result = new QueryResultBuilder();
        return this.result;
    }

    /** The clause is applied on the client side. */
    protected void applyFilter(Database clause)
    {
        this.deferredFilters.add(clause);
    }

    protected abstract Object getRowLimit(Comparison condition, TableRef table, String fieldName) throws AuthException;

    protected QueryResult setResultState(ResultState state)
    {
        // Makes a result if a subclass sets a state before createResult has run.
        if (this.result == null)
            this.result = new QueryResultBuilder();
        this.result.setState(state);
        return this.result;
    }

    protected void addUnpushedClause(Object clause, ClauseType type)
    {
        // A clause deferred twice keeps the last type; Hashtable rejects a null clause.
        this.pendingFilters.put(clause, type);
    }

    protected Hashtable getPendingFilters()
    {
        return this.pendingFilters;
    }
}
