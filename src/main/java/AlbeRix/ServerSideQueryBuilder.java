/*
 * Decides, hook by hook, which parts of a parsed query the server can run: where, joins, formulas,
 * select fields, grouping, having and sorts. Clauses that QueryMetadata lists as unsupported are
 * recorded through addUnpushedClause and set the result state to Partial. createResult must run
 * before the hooks, since only it assigns query, queryHelper and the object flags they read. The
 * boolean fields carry earlier decisions into later hooks, so canPushSort depends on what the
 * formula, grouping and join hooks already chose.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ServerSideQueryBuilder extends BaseQueryTranslator
{
	private QueryDefinition query;
	/**
	 * canPushWhere decides once per query; later calls return the cached whereApplied.
	 */
	private boolean whereChecked = false;
	private boolean whereApplied = false;
	/**
	 * joinPushed, formulaPushed, groupingPushed and hasJoin are read by canPushSort.
	 */
	private boolean joinPushed = false;
	private boolean formulaPushed = false;
	private boolean groupingPushed = false;
	private boolean hasJoin = false;
	private QueryMetadata queryHelper;
	private boolean isOrderItemsRest = false;
	private boolean isSpecialObject = false;
	private boolean stripSuffix = false;
	/**
	 * translatePickList comes from the mode parsed out of the query text; translatePickListFlag
	 * comes from the TranslatePickListFields property.
	 */
	private boolean translatePickList = false;
	/**
	 * A query-limit error raised while the where clause is built; it is held until super.execute
	 * returns and then thrown.
	 */
	private QueryLimitException deferredError;
	private boolean joinChecked = false;
	private boolean translatePickListFlag = false;

	/**
	 * Object names for which, when usetoolingapi is true, grouping, sorting and non-comparison
	 * where clauses are not pushed.
	 */
	private final String[] toolingObjects =
	{
		"CompactLayoutInfo",
		"CompactLayoutItemInfo",
		"DataType",
		"EntityDefinition",
		"EntityLimit",
		"EntityParticle",
		"FieldDefinition",
		"Publisher",
		"RelationshipDomain",
		"RelationshipInfo",
		"SearchLayout",
		"ServiceFieldDataType",
		"StandardAction",
		"TimeSheetTemplate",
		"UserEntityAccess",
		"UserFieldAccess",
	};

	@Override
	public QueryResult execute(ExecutionContext executionContext) throws Exception
	{
		translatePickListFlag = StringUtil.toBoolean(connection.getProperty("TranslatePickListFields"), false);
		translatePickList = PickListUtils.isSpecialMode(connection, PickListUtils.parseMode(executionContext.getQuery().getText()));
		// With exceededIdLimitError set, the base execution is skipped: the group-by expression
		// goes through applyClause and a Partial result is returned.
		if (executionContext.getProperties().containsKey("exceededIdLimitError") && ((Boolean) executionContext.getProperties().get("exceededIdLimitError")).booleanValue())
		{
			applyClause(executionContext.getQuery().getStatement().getGroupBy().getExpression(), ClauseType.Grouping);
			return setResultState(ResultState.Partial);
		}
		QueryResult result = super.execute(executionContext);
		if (deferredError != null)
			throw deferredError;
		return result;
	}

	@Override
	protected boolean canPushFormula(FieldExpression fieldExpression)
	{
		if (isOrderItemsRest || isSpecialObject)
			return false;
		try
		{
			// In picklist mode only the special functions are pushable. Otherwise a trial render
			// into a discarded buffer checks that the aggregate can be built, and any
			// AuthException from it refuses the push.
			if (fieldExpression instanceof FunctionExpression)
				if (translatePickList)
					return PickListUtils.isSpecialFunction(fieldExpression.getName());
				else
				{
					queryHelper.getFormulaBuilder().appendAggregate(query, (FunctionExpression) fieldExpression, new StringBuffer());
					// Set before the base check, so it stays true even if super.canPushFormula
					// refuses.
					formulaPushed = true;
				}
			else if (fieldExpression instanceof LiteralExpression)
				return false;

			return super.canPushFormula(fieldExpression);
		}
		catch (AuthException e)
		{
			return false;
		}
	}

	@Override
	protected boolean canPushJoin(JoinExpression joinExpression)
	{
		if (isOrderItemsRest || isSpecialObject)
			return false;
		try
		{
			// Joins are analysed on the first call. joinChecked is set only when that analysis
			// accepts, so a refusal is worked out again on the next call, while after acceptance
			// later calls return true at once.
			if (!joinChecked)
			{
				queryHelper.analyzeJoins();
				hasJoin = queryHelper.hasJoins();
				if ((hasJoin) && (translatePickList))
				{
					applyClause(joinExpression, ClauseType.Join);
					return false;
				}
				// Join clauses that the metadata cannot translate stay unpushed and make the
				// result Partial.
				for (Object o: queryHelper.getUnsupportedClauses())
				{
					if (o instanceof JoinExpression)
					{
						setResultState(ResultState.Partial);
						addUnpushedClause(o, ClauseType.Join);
					}
				}

				if (hasJoin)
				{
					// Column sets keyed by table: the main table is filled up front from all query
					// tables, and other tables are fetched on first use.
					HashMap columnsByTable = null;
					if (translatePickListFlag)
					{
						columnsByTable = new HashMap();
						columnsByTable.put(query.getTableName(), FieldUtils.getTableColumns(connection, query.getTables()));
					}
					// With joins, any selected function, any selected picklist column while
					// TranslatePickListFields is on, or any GROUP BY refuses the join.
					for (FieldExpression iter: query.getColumns())
					{
						if (iter instanceof FunctionExpression)
						{
							joinPushed = false;
							return false;
						}
						if ((iter instanceof ColumnRef) && (translatePickListFlag))
						{
							String table = StringUtil.coalesce(iter.getTableName(), query.getTableName());
							if (columnsByTable != null)
							{
								if (!columnsByTable.containsKey(table))
									columnsByTable.put(table, FieldUtils.getColumns(connection, table));
								if (BaseCommand.isPicklistField((ColumnSet) columnsByTable.get(table), table, iter.getName()))
								{
									joinPushed = false;
									return false;
								}
							}
						}
					}

					if ((query.getGroupBy() != null) && (query.getGroupBy().size() > 0))
					{
						joinPushed = false;
						return false;
					}
				}
				joinChecked = true;
			}
			joinPushed = true;
			return true;
		}
		catch (AuthException e)
		{
			joinPushed = false;
		}

		return false;
	}

	@Override
	protected boolean canPushSelectField(SelectField fieldName)
	{
		if (isOrderItemsRest || isSpecialObject)
			return false;
		StringBuilder buffer = new StringBuilder();
		try
		{
			// A field is pushable only if the select builder renders some text for it; any
			// exception refuses it.
			queryHelper.getSelectBuilder().appendColumn(fieldName, buffer);
		}
		catch (Exception e)
		{
			return false;
		}
		return buffer.length() > 0;
	}

	@Override
	protected boolean canPushGrouping(Database clause)
	{
		if (isOrderItemsRest || isSpecialObject || translatePickList)
			return false;
		try
		{
			// Server-side aggregation is on unless the ServerSideAggregation property turns it
			// off.
			if (!StringUtil.toBoolean(connection.getProperty("ServerSideAggregation"), true))
				return false;
			if (isToolingObject())
				return false;
			if (queryHelper.getGroupByClause().length() <= 0)
				return false;
			// Grouping is accepted even when applyClause marks parts of it unpushed and the result
			// Partial.
			applyClause(clause, ClauseType.Grouping);
			groupingPushed = true;
		}
		catch (AuthException e)
		{
			return false;
		}
		return true;
	}

	@Override
	protected boolean canPushHaving(Expression havingExpression)
	{
		if (isOrderItemsRest || isSpecialObject || translatePickList)
			return false;
		try
		{
			// HAVING without GROUP BY is never pushed.
			if ((query.getGroupBy() == null) || (query.getGroupBy().size() == 0))
			{
				addUnpushedClause(havingExpression, ClauseType.Having);
				return false;
			}
			queryHelper.buildHaving();
			applyClause(((QueryFilter) query).getHaving(), ClauseType.Having);
		}
		catch (AuthException e)
		{
			addUnpushedClause(havingExpression, ClauseType.Having);
			return false;
		}
		return true;
	}

	@Override
	protected boolean canPushWhere(Database clause)
	{
		if (isSpecialObject)
			return false;
		// For OrderItemsRest, only a where made of AND-ed, non-negated OrderId equalities is
		// pushed; this is checked on every call and not cached.
		if (isOrderItemsRest)
			try
			{
				return isOrderIdEquality(clause, false);
			}
			catch (AuthException e)
			{
				return false;
			}
		if (whereChecked)
			return whereApplied;
		try
		{
			// Comparisons skip the tooling-object check; any other clause on a tooling object is
			// refused.
			if (!(clause instanceof Comparison))
			{
				try
				{
					if (isToolingObject())
						return false;
				}
				catch (Exception e)
				{
					return false;
				}
			}
			queryHelper.buildWhere();
			// The whole where clause of the query is applied, not just the clause passed in.
			applyClause(query.getWhere(), ClauseType.Where);
			whereApplied = true;
			return true;
		}
		catch (Exception e)
		{
			if (e instanceof QueryLimitException)
				deferredError = ((QueryLimitException) e);
			whereApplied = false;
		}
		finally
		{
			// Records that the decision was taken on every exit from the try, including the
			// refusal returns inside it.
			whereChecked = true;
		}

		return false;
	}

	private void applyClause(Database clause, ClauseType type) throws AuthException
	{
		// Walks logical, unary and comparison nodes. A subtree found in the unsupported list is
		// recorded as unpushed and makes the result Partial; other leaves are left as they are.
		if (clause == null)
			return;
		if (queryHelper.getUnsupportedClauses().contains(clause))
		{
			setResultState(ResultState.Partial);
			addUnpushedClause(clause, type);
		}
		else if (clause instanceof LogicalExpression)
		{
			applyClause(((LogicalExpression) clause).getLeft(), type);
			applyClause(((LogicalExpression) clause).getRight(), type);
		}
		else if (clause instanceof UnaryExpression)
			applyClause(((UnaryExpression) clause).getOperand(), type);
		else if (clause instanceof Comparison)
		{
			applyClause(((Comparison) clause).getLeft(), type);
			applyClause(((Comparison) clause).getRight(), type);
		}
	}

	private boolean isOrderIdEquality(Database operand, boolean negated) throws AuthException
	{
		if (operand instanceof LogicalExpression)
		{
			LogicalExpression expression = (LogicalExpression) operand;
			LogicalOperator operator = expression.getOperator();
			boolean left = false;
			boolean right = false;
			// Any operator other than And leaves both sides false, so OrderId = a AND OrderId = b
			// passes while OrderId = a OR OrderId = b does not.
			if (operator == LogicalOperator.And)
			{
				left = isOrderIdEquality(expression.getLeft(), negated);
				right = isOrderIdEquality(expression.getRight(), negated);
			}
			return right && left;
		}
		if (operand instanceof UnaryExpression)
			return isOrderIdEquality(((UnaryExpression) operand).getOperand(), true);
		Comparison condition = (Comparison) operand;
		ComparisonOperator operator = condition.getOperator();
		CriteriaValues fField = new CriteriaValues();
		CriteriaValues sField = new CriteriaValues();
		if (FieldUtils.extractColumns(condition, fField, sField, FieldUtils.getColumns(connection, query.getTableName()), operator, null))
			return (StringUtil.equalsIgnoreCase(fField.getName(), "OrderId")) && (operator == ComparisonOperator.EQUAL) && (!negated);
		return false;
	}

	private boolean isToolingObject() throws AuthException
	{
		if (StringUtil.toBoolean(connection.getProperty("usetoolingapi"), false))
			for (String iter: toolingObjects)
				if (StringUtil.equalsIgnoreCase(iter, BaseCommand.resolveObjectName(stripSuffix, connection, query.getTableName())))
					return true;
		return false;
	}

	@Override
	protected QueryResult createResult(QueryDefinition query)
	{
		this.query = query;
		queryHelper = new QueryMetadata(connection, query, true);
		// Names are resolved without custom suffixes when StripCustomSuffix or UseDisplayNames is
		// on.
		stripSuffix = (connection.getBoolean("StripCustomSuffix", false)) || (connection.getBoolean("UseDisplayNames", false));
		String objectName = query.getTableName().toLowerCase();
		isOrderItemsRest = StringUtil.equalsIgnoreCase(objectName, "OrderItemsRest");
		try
		{
			// On AuthException, isSpecialObject keeps its prior value, which is false at first.
			isSpecialObject = SpecialObjects.isSpecial(connection, objectName);
		}
		catch (AuthException e)
		{
		}
		QueryResultBuilder result = (QueryResultBuilder) super.createResult(query);
		Hashtable row = getPendingFilters();
		if ((row != null) && (row.size() > 0))
			try
			{
				// Pending filters are turned into clauses and applied as where clauses; if the
				// filter table is still non-empty after extraction, the result becomes Partial.
				ClauseExtractor clauseExtractor = new ClauseExtractor(connection, row, queryHelper);
				clauseExtractor.extract();
				for (Database clause: clauseExtractor.getClauses())
					applyClause(clause, ClauseType.Where);
				if (row.size() > 0)
					result.setState(ResultState.Partial);
				ResultState resultState = result.getState();
				// Deferred filters and sorts from the base class are attached only to Partial or
				// None results.
				if ((resultState == ResultState.Partial) || (resultState == ResultState.None))
				{
					result.addDeferred(deferredFilters);
					result.addDeferred(deferredSorts);
				}
				result.setPendingFilters(row);
			}
			catch (AuthException e)
			{
			}
		return result;
	}

	@Override
	protected boolean canPushSort(Database clause)
	{
		if (isOrderItemsRest || isSpecialObject)
			return false;
		try
		{
			if (isToolingObject())
				return false;
			// Sorting is refused after a pushed formula unless grouping was pushed too, and also
			// when joins exist and were pushed.
			if ((formulaPushed) && (!groupingPushed))
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
		return (!joinPushed) || (!hasJoin);
	}

	@Override
	protected void applyFilter(Database clause)
	{
		// Comparisons found inside an unsupported clause are not passed to the base filter.
		if ((clause instanceof Comparison) && (isCoveredByHaving((Comparison) clause)))
			return;
		super.applyFilter(clause);
	}

	@Override
	protected Object getRowLimit(Comparison condition, TableRef table, String fieldName) throws AuthException
	{
		String tableName = table.getName();
		if (stripSuffix)
			try
			{
				String groupByTable = BaseCommand.resolveObjectName(true, connection, tableName);
				String groupByField = BaseCommand.resolveFieldName(true, connection, tableName, fieldName);
				tableName = groupByTable;
				fieldName = groupByField;
			}
			catch (AuthException e)
			{
			}
		// A few table and field pairs get an unlimited Ultimate limit of -1.
		if (((tableName.equalsIgnoreCase("EntityDefinition")) || (tableName.equalsIgnoreCase("CustomField")) || (tableName.equalsIgnoreCase("GlobalValueSet"))) && (fieldName.equalsIgnoreCase("id")))
			return new RowLimit(RowLimit.Level.Ultimate, -1);
		if ((tableName.equalsIgnoreCase("polymorphiccolumnsrelationships")) && (fieldName.equalsIgnoreCase("tablename")))
			return new RowLimit(RowLimit.Level.Ultimate, -1);
		if ((StringUtil.equalsIgnoreCase(tableName, "UserRecordAccess")) && (StringUtil.equalsIgnoreCase(fieldName, "UserId")))
			return new RowLimit(RowLimit.Level.Ultimate, -1);
		if ((StringUtil.equalsIgnoreCase(tableName, "JobRecordResultsV2")) && (StringUtil.equalsIgnoreCase(fieldName, "JobId")))
			return new RowLimit(RowLimit.Level.Ultimate, -1);
		// Otherwise IN comparisons get EvaluativeIn and all others RestrictedIn, with 750 rows for
		// an id field and 100000 for any other; an IN on id gives EvaluativeIn with 750.
		RowLimit.Level level = (condition instanceof InComparison) ? RowLimit.Level.EvaluativeIn : RowLimit.Level.RestrictedIn;
		int limit = fieldName.equalsIgnoreCase("id") ? 750 : 100000;
		return new RowLimit(level, limit);
	}

	private boolean isCoveredByHaving(Comparison condition)
	{
		try
		{
			ArrayList fields = queryHelper.getUnsupportedClauses();
			// With no unsupported clauses, every IN comparison counts as covered and nothing else
			// does.
			if (fields.size() == 0)
			{
				if ((condition instanceof InComparison))
					return true;
				return false;
			}
			boolean haveClause = false;
			// Otherwise the comparison is covered if it appears in any unsupported Expression
			// tree.
			for (Object field: fields)
			{
				if (!(field instanceof Expression))
					continue;
				haveClause = containsClause(condition, (Database) field);
				if (haveClause)
					break;
			}

			if (haveClause)
				return true;
			return false;
		}
		catch (AuthException e)
		{
		}
		return false;
	}

	private boolean containsClause(Database clause, Database haystack)
	{
		if ((haystack instanceof LogicalExpression))
			return (containsClause(clause, ((LogicalExpression) haystack).getLeft())) || (containsClause(clause, ((LogicalExpression) haystack).getRight()));
		if ((haystack instanceof UnaryExpression))
			return containsClause(clause, ((UnaryExpression) haystack).getOperand());
		// Leaves match by reference, not by equals.
		return clause == haystack;
	}
}
