/*
 * Static predicates that classify parsed queries. They check whether selected columns contain
 * aggregate or group functions at any nesting depth, whether a query reads several tables, and
 * whether it selects only aggregates of constants. They also check whether a join chain is simple,
 * meaning each step joins on table identity with a consistent join type. The join helpers walk
 * TableRef links in two directions, through parents and through join sources.
 */
package AlbeRix;

class QueryChecks
{
    /**
     * True as soon as one column contains a function accepted by isAggregateFunction; an empty
     * list gives false.
     */
    public static boolean anyFieldMatches(ExpressionList<FieldExpression> columns)
    {
        boolean found = false;

        for (FieldExpression col : columns)
        {
            found = anyFieldMatches(col);
            if (found)
                break;
        }

        return found;
    }

    /**
     * Only function expressions count. The function itself is tested first, and only when it is
     * not an aggregate are its arguments searched recursively.
     */
    public static boolean anyFieldMatches(Database items)
    {
        boolean found = false;
        if (items instanceof FunctionExpression)
        {
            FunctionExpression expr = (FunctionExpression)items;
            ExpressionList args = expr.getArgs();

            if (ExpressionBuilder.isAggregateFunction(expr.getName()))
            {
                found = true;
            }
            else
            {
                for (Database item : (ExpressionList<Database>)args)
                {
                    found = anyFieldMatches(item);
                    if (found)
                        break;
                }
            }
        }
        return found;
    }

    /**
     * Same search as anyFieldMatches, but the test is isGroupFunction rather than
     * isAggregateFunction.
     */
    public static boolean anyFieldIsAggregate(ExpressionList<FieldExpression> columns)
    {
        boolean found = false;

        for (FieldExpression col : columns)
        {
            found = anyFieldIsAggregate(col);
            if (found)
                break;
        }

        return found;
    }

    public static boolean anyFieldIsAggregate(Database items)
    {
        boolean found = false;
        if (items instanceof FunctionExpression)
        {
            FunctionExpression expr = (FunctionExpression)items;
            ExpressionList args = expr.getArgs();

            if (ExpressionBuilder.isGroupFunction(expr.getName()))
            {
                found = true;
            }
            else
            {
                for (Object arg : args)
                {
                    found = anyFieldIsAggregate((Database)arg);
                    if (found)
                        break;
                }
            }
        }
        return found;
    }

    /**
     * True only for a QueryFilter with more than one table; other query kinds give false.
     */
    protected static boolean hasMultipleSources(QueryDefinition query)
    {
        boolean result = false;
        if (query instanceof QueryFilter && ((QueryFilter)query).getTables().size() > 1)
        {
            result = true;
        }
        return result;
    }

    /**
     * True when a query without joins selects constants and nothing else that counts. For example,
     * MAX(1) on no table gives true, while adding another kind of column, or any SUM or COUNT,
     * gives false; an empty field list also gives false.
     */
    protected static boolean isAggregateOnly(QueryDefinition expr)
    {
        if (expr.getJoins().size() > 0)
            return false;

        boolean hasConstants = false;
        boolean hasOther = false;

        for (FieldExpression col : expr.getFields())
        {
            if (col instanceof FunctionExpression)
            {
                FunctionExpression field = (FunctionExpression)col;
                String fieldName = field.getName();

                // SUM, COUNT and COUNT_BIG rule the query out at once, whatever their arguments.
                if (StringUtil.isSameName("SUM", StringUtil.upper(fieldName)) || StringUtil.isSameName("COUNT", StringUtil.upper(fieldName))
                    || StringUtil.isSameName("COUNT_BIG", StringUtil.upper(fieldName)))
                    return false;
                // Only the first argument decides, so aggregates need at least one argument here;
                // functions that are not aggregates set neither flag.
                if (ExpressionBuilder.isAggregateFunction(fieldName))
                {
                    if (field.getArgs().get(0) instanceof ValueOperand)
                        hasConstants = true;
                    else
                        hasOther = true;
                }
            }
            else
            {
                if (col instanceof ConstantItem)
                {
                    // constants only count when the query has no real source table
                    if (null == expr.getTable() || StringUtil.isSameName("NO_TABLE_QUERY_TABLE", expr.getSourceName()))
                        hasConstants = true;
                }
                else
                {
                    hasOther = true;
                }
            }
        }

        return !hasOther && hasConstants;
    }

    protected static boolean hasJoinSide(TableRef source)
    {
        boolean result = false;
        if (source.hasParent())
        {
            result = true;
        }
        else
        {
            if (source.hasJoin())
                result = hasJoinSide(source.getJoin().getSource());
        }
        return result;
    }

    /**
     * Checks the parent chain first, then this source's join. Its condition must be absent or an
     * equality linking the left and right sides, and the right side's own join must use the same
     * join type. The check then continues from the right side.
     */
    protected static boolean isSimpleJoin(TableRef source)
    {
        boolean result = true;
        if (source.hasParent())
            result = isSimpleJoin(source.getParent());
        if (result)
        {
            if (source.hasJoin())
            {
                JoinExpression join = source.getJoin();

                // The left side is this source, or, when it has a parent, the last source reached
                // by following join sources from that parent.
                TableRef leftSide = source;
                if (source.hasParent())
                    leftSide = findLeftmostSource(source.getParent());
                TableRef rightSide = findRightmostSource(join.getSource());

                boolean hasComplexIdJoin = !isJoinOnIds(join.getCondition(), leftSide, rightSide) && null != join.getCondition();
                boolean hasComplexJoin = rightSide.hasJoin()
                    ? join.getJoinType() != rightSide.getJoin().getJoinType()
                    : false;

                result = !hasComplexIdJoin && !hasComplexJoin;
                if (result)
                    result = isSimpleJoin(rightSide);
            }
        }
        return result;
    }

    /**
     * Only an equality comparison can match, and both operands are cast to ColumnRef. Only table
     * aliases and table names are compared, in either order; column names play no part.
     */
    protected static boolean isJoinOnIds(Expression expr, TableRef left, TableRef right)
    {
        boolean result = false;
        if (expr instanceof Comparison && EqualityHelper.isEqualityExpression(expr))
        {
            ColumnRef leftCol = (ColumnRef)((Comparison)expr).getLeft();
            ColumnRef rightCol = (ColumnRef)((Comparison)expr).getRight();

            boolean forward = StringUtil.isSameName(left.getAlias(), leftCol.getTableAlias())
                && StringUtil.isSameName(right.getAlias(), rightCol.getTableAlias());
            boolean reverse = StringUtil.isSameName(left.getAlias(), rightCol.getTableAlias())
                && StringUtil.isSameName(right.getAlias(), leftCol.getTableAlias());
            boolean forwardStrict = StringUtil.isSameName(left.getName(), leftCol.getTableRef().getName())
                && StringUtil.isSameName(right.getName(), rightCol.getTableRef().getName());
            boolean reverseStrict = StringUtil.isSameName(left.getName(), rightCol.getTableRef().getName())
                && StringUtil.isSameName(right.getName(), leftCol.getTableRef().getName());

            result = forward || reverse || forwardStrict || reverseStrict;
        }
        return result;
    }

    /**
     * A null join counts as simple; otherwise every join reached through getSource().getJoin()
     * must have an equality condition.
     */
    protected static boolean isJoinConditionSimple(JoinExpression join)
    {
        boolean result = true;
        if (join != null)
        {
            result = EqualityHelper.isEqualityExpression(join.getCondition());
            if (result)
            {
                result = isJoinConditionSimple(join.getSource().getJoin());
            }
        }
        return result;
    }

    /**
     * Follows join sources to the last one; a source without a join is returned as it is.
     */
    private static TableRef findLeftmostSource(TableRef source)
    {
        TableRef result = source;
        if (source.hasJoin())
        {
            result = findLeftmostSource(source.getJoin().getSource());
        }
        return result;
    }

    /**
     * Follows parent links up to the topmost source.
     */
    private static TableRef findRightmostSource(TableRef source)
    {
        TableRef result = source;
        if (source.hasParent())
        {
            result = findRightmostSource(source.getParent());
        }

        return result;
    }
}
