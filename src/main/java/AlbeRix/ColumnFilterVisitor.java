package AlbeRix;

import java.util.List;

/**
 * This visitor clears the filters of a query when every filter item is a constant or a column that matches
 * a constant column of the query or of its subquery.
 */
public class ColumnFilterVisitor extends CriteriaVisitor
{
	public ColumnFilterVisitor(CriteriaVisitor parent, List<Exception> results)
	{
		super(parent, results);
	}

	/**
	 * @param criteria the definition of criteria
	 * @param executionState the state used to resolve columns
	 */
	@Override
	public void visit(Criteria criteria, ExecutionState executionState) throws Exception
	{
		// Composite definitions are walked into both halves; other criteria types are ignored.
		if (!(criteria instanceof QueryDefinition))
			return;

		if (criteria instanceof CompositeCriteria)
		{
			CompositeCriteria compositeCriteria = (CompositeCriteria)criteria;
			visit(compositeCriteria.getFirst(), executionState);
			visit(compositeCriteria.getSecond(), executionState);
			return;
		}

		QueryFilter queryDef = (QueryFilter)criteria;

		// resolve required table references of columns and filters.
		ColumnResolver resolver = new ColumnResolver(this, results, executionState);
		// Table references must be resolved first, so that columns can be matched against the
		// query's own column list or its subquery.
		queryDef.accept(resolver);

		// parse value filters
		ExpressionList<Database> expressionList = queryDef.getFilters();
		// An empty or missing filter list leaves nothing to clear.
		if (expressionList == null || expressionList.size() == 0)
			return;

		// make sure that filters only have constant values or matching columns
		for (int i = 0; i < expressionList.size(); i++)
		{
			Database item = expressionList.get(i);
			// Any filter item that is neither a constant nor a matching constant column ends the
			// visit and leaves all filters intact. Clearing happens only when every item
			// qualifies.
			if (item instanceof ConstantItem)
				continue;

			if (item instanceof ColumnRef)
			{
				ColumnRef field = (ColumnRef)item;

				// make sure columns of filters are into my column list
				if (!matchesRequiredColumn(field, queryDef))
					return;
			}
			else
				return;
		}

		// clear the filters
		queryDef.setFilters(new ExpressionList<Database>(), false);
	}

	/**
	 * judge whether filter columns fits one of returned columns of myself or referenced table.
	 * @param filterCol the column of filter
	 * @param definition definition information
	 * @return whether matched
	 */
	private boolean matchesRequiredColumn(ColumnRef filterCol, QueryDefinition definition)
	{
		ExpressionList<FieldExpression> columnList = definition.getColumnList();
		for (int i = 0; i < columnList.size(); i++)
		{
			FieldExpression field = columnList.get(i);
			// A name match counts only when the selected column is itself a constant; the names
			// are compared ignoring case.
			if (StringUtil.equalsIgnoreCase(filterCol.getName(), field.getName()) && (field instanceof ConstantItem))
				return true;
		}

		// or go through the subquery of my referenced table.
		TableRef tableRef = definition.getTableRef();
		// Recursion follows nested subqueries until a table that is not a subquery is reached,
		// which ends the search with false.
		if (!tableRef.isSubquery())
			return false;

		return matchesRequiredColumn(filterCol, tableRef.getSubquery());
	}
}
