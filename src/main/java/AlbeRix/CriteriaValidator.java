package AlbeRix;

import java.sql.Types;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * <p/>
 * <code>CriteriaValidator</code> class implements methods to validate if the filtering or criteria can be pushed down to
 * SalesForce.
 * </p>
 */
class CriteriaValidator
{
    private final ConnectionConfig context;
    private final boolean nameMapping;
    private final String objectName;
    private final String parentName;

    public CriteriaValidator(ConnectionConfig context, String objectName, boolean nameMapping, String parentName)
    {
        this.context = context;
        this.nameMapping = nameMapping;
        this.objectName = objectName;
        this.parentName = parentName;
    }

    public String checkFilter(Comparison expr) throws AuthException
    {
        Database right = expr.getRight();
        if (right instanceof ColumnRef)
        {
            // Only one side may be a column; comparing two columns cannot be pushed to the server.
            return "Cannot compare two columns in SOQL";
        }

        // For simple expressions, if the left operand references a column for a SalesForce
        // object, we can push the restriction down to the source.
        Database left = expr.getLeft();
        String objName;
        ComparisonOperator op = expr.getOperator();
        // The left operand is cast to ColumnRef without a check, so callers must pass only
        // comparisons with a column on the left; an unqualified column falls back to objectName.
        objName = StringUtil.valueOrDefault(((ColumnRef) left).getTableName(),
                objectName);

        // Only equality comparisons with a value are allowed here.
        if (QueryUtil.isExcludedObject(objName) &&
            (right == null || op != ComparisonOperator.EQUAL))
        {
            return "Unsupported filter in static view.";
        }

        // We now know that we're filtering on a field in an object that we support, but
        // is that field supported for SOQL.

        ColumnMeta column = FieldUtils.findColumn(context, objName, ((ColumnRef) left).getColumnName());
        if (column == null)
        {
            // an unknown column fails with "Invalid column"; a relationship path that leads nowhere is not supported
            BaseCommand.validateColumn(objName, FieldUtils.getTable(context, objName), ((ColumnRef) left).getColumnName());
            return "Column not supported in SOQL.";
        }

        boolean isFilterable = BaseCommand.isFilterable(column);
        // When compound fields are aggregated, only columns without a compound field type stay filterable.
        if (isFilterable && StringUtil.toBoolean(context.getProperty("AggregateCompoundFields"), false))
        {
            isFilterable = StringUtil.isEmpty(BaseCommand.getCompoundFieldType(column));
        }

        // Pseudo columns pass even when the metadata marks them unfilterable.
        if (!isFilterable && !StringUtil.toBoolean(column.getProperty("IsPseudoColumn"), false))
        {
            return "Column not supported in SOQL.";
        }

        // case-sensitive columns only allow a limited set of operators on the server
        if (StringUtil.toBoolean(column.getProperty("caseSensitive"), false) && !(column.supportsExactMatch() &&
            StringUtil.arrayContains(new String[] { "=", "!=", "IN", "NOT IN", "IS", "IS NOT" }, Comparison.operatorToString (expr.getOperator()), false)))
        {
            return "This column cannot be used for server-side operations because it is case-sensitive.";
        }

        // From now on, we know that we can push part of the filter to SalesForce.

        if (!(right instanceof SubqueryOperand))
        {
            int columnType = column.getType();
            boolean isIDOrReference = BaseCommand.isIdOrReference(
                column);

            // a value list (IN) has no single value
            String value = (expr.getRight().getValue() == null) ? "" : expr.getRight()
                       .getValue()
                       .asString("");
            // An empty value with IS or IS NOT stands for NULL, which is rejected on boolean
            // columns.
            if (column.getType() == Types.BOOLEAN && StringUtil.isEmpty(value) &&
                (op == ComparisonOperator.IS || op == ComparisonOperator.IS_NOT))
            {
                return "Filtering boolean column with IS NULL / IS NOT NULL is not supported.";
            }

            // LIKE is only pushed down for text columns that are not IDs or references
            // and whose pattern contains no [x-y] range.
            if (op == ComparisonOperator.LIKE &&
                (columnType != Types.VARCHAR || isIDOrReference || isSubsetPattern(value)))
            {
                return "Unsupported";
            }
        }

        return (null);
    }

    /**
     * Returns null when the criteria is accepted, otherwise the reason text; the left operand is
     * cast to FunctionExpression without a check.
     */
    public String checkCriteria(Comparison expr) throws AuthException
    {
        // We know that the simple comparison expression contains either a column or function call
        // on the left.
        if (!QueryUtil.isKnownObjectType((FunctionExpression)expr.getLeft()))
        {
            return "The specified criteria cannot be supported by SOQL.";
        }

        // The right operand must be a value.
        if (!(expr.getRight() instanceof ValueOperand))
        {
            return "The specified criteria cannot be supported by SOQL.";
        }

        return null;
    }

    public String checkValue(Database right, ComparisonOperator op, ColumnMeta column)
    {
        // The value is rendered in US locale, so numbers and dates do not depend on the default
        // locale.
        String value = right.getValue().asString("", Locale.US);
        // A missing column gives type -1, so any empty value is reported as unconvertible.
        int columnType = (column == null) ? -1 : column.getType();
        if (right instanceof ValueOperand)
        {
            if (right.getValue().getType() == ValueType.NULL)
            {
                //allow only where clause that can be used properly with null value
                if (isComparisonOp(op))
                {
                    return (
                        "Filtering using operators `=, !=, <, >, <=, >=` with NULL is not supported properly in SOQL query.");
                }
            }
            else
            {
                //validate field as ID dataType
                if (BaseCommand.isIdOrReference(
                    column) && StringUtil.textEquals(value,
                    "000000000000000AAA"))
                {
                    return (StringUtil.format("Invalid Salesforce ID: {0}",
                        value));
                }
                else if (StringUtil.isEmpty(value) && columnType != Types.VARCHAR) //if value is empty and it's not
                                                                                  // varchar, report an error
                {
                    return ("Cannot convert empty string to dataType: " + TypeMapper.getTypeName(columnType));
                }
            }
        }

        return null;
    }

    public String checkComparison(Comparison expr, FieldExpressionCriteria checkValues) throws AuthException
    {
        if (!(expr.getLeft() instanceof FieldExpression) && !(expr.getRight() instanceof FieldExpression))
        {
            return "In SOQL criteria, you cannot compare two fixed values.";
        }

        // Disallow nested tables filters to prevent generation to invalid SOQL
        if (expr.getLeft() instanceof FieldExpression)
        {
            FieldExpression fieldExpr = (FieldExpression)expr.getLeft();
            if (fieldExpr.getTable() != null && fieldExpr.getTable().isNested())
            {
                return "Nested query tables are not allowed in SOQL.";
            }
        }

        if (!(expr instanceof InComparison) && expr.getRight() instanceof SubqueryOperand)
        {
            return "SubQueries aren't supported in SOQL";
        }

        String tableName;

        tableName = checkValues.getTableName();
        if (!StringUtil.isEmpty(tableName) && !QueryUtil.containsField(tableName, expr))
        {
            // "NoError" is returned, not null, when the comparison does not touch the table named
            // in checkValues; callers tell it apart from null by its text.
            return "NoError";
        }

        // From here, the simple expression contains a column reference from the table that
        // uses the criteria for optimization.  We apply certain restrictions:
        if (hasEmptyValue(expr) && checkValues.disallowsEmptyValue())
        {
            return "Filtering with an empty value is not allowed in SOQL.";
        }

        if (checkValues.requiresIdFields() && expr.getLeft() instanceof ColumnRef)
        {
            ColumnRef colRef = (ColumnRef)expr.getLeft();
            String objectName = colRef.getTableName();
            if (StringUtil.isEmpty(objectName))
            {
                // An unqualified column is resolved against the criteria's table, or failing that
                // this validator's object.
                objectName = StringUtil.valueOrDefault(
                    tableName,
                    this.objectName);
            }

            if (!BaseCommand.isIdOrReference(
                FieldUtils.getTable(context, objectName)
                .getColumn(colRef.getColumnName())))
            {
                return "This case does not allow filtering with non-id fields!";
            }
        }

        return null;
    }

    public String checkHaving(FunctionExpression expr, FieldExpressionCriteria checkValues)
    throws AuthException
    {
        if (expr.getArguments()
                .size() > 1)
        {
            return "The HAVING clause can only have aggregate funtions with one parameter in criteria.";
        }

        // COUNT(*) counts rows; another function needs its column
        if (expr.getArguments().size() == 0)
        {
            return StringUtil.equalsIgnoreCase(expr.getName(), "COUNT") ? null : "The aggregate function  in the HAVING clause must take a column as the parameter.";
        }

        Database aggParam = expr.getArguments()
                        .get(0);
        if (aggParam instanceof WildcardOperand || aggParam instanceof ValueOperand)
        {
            return "The HAVING clause cannot aggregate functions with values/wildcards.";
        }
        else if (!(aggParam instanceof ColumnRef))
        {
            return "The aggregate function  in the HAVING clause must take a column as the parameter.";
        }

        return (null);
    }

    public String checkSubquery(InComparison expr, FieldExpressionCriteria checkCriteria) throws AuthException
    {
        QueryDefinition subquery = ((SubqueryOperand) expr.getRight()).getQuery();

        if (checkCriteria.isNotIn())
        {
            return "Criteria nodes with NOT IN operator and subquery are currently not supported.";
        }

        String objectName = BaseCommand.resolveObjectName(
            nameMapping,
            context,
            StringUtil.valueOrDefault(checkCriteria.getTableName(),
            this.objectName));

        if (StringUtil.textEquals(objectName, "ContentDocumentLink"))
        {
            return "ContentDocumentLink does not support criteria nodes with IN operator and subquery.";
        }

        if (checkCriteria.hasOrOperator())
        {
            return "Only AND logic operator is supported with subqueries.";
        }

        // Exactly two earlier subqueries are rejected here, since this one would be a third.
        if (checkCriteria.getSubqueryCount() == 2)
        {
            return "No more than two IN or NOT IN statements per WHERE clause with subqueries.";
        }

        if (!(expr.getLeft() instanceof ColumnRef))
        {
            return "The left operand is not a reference or primary key column.";
        }

        if (subquery.hasRelationships())
        {
            return "Cannot use relationships in criteria subquery.";
        }

        if (subquery.getSource()
                .isNested())
        {
            return "Nested semi-joins or anti-joins are not supported in SOQL.";
        }

        if ((subquery.getGroupBy() != null && subquery.getGroupBy()
                    .size() > 0) || (subquery.getOrderBy() != null && subquery.getOrderBy()
                    .size() > 0) ||
            subquery.getLimit() != null)
        {
            return "GROUP BY, ORDER BY, and LIMIT aren\u2019t supported in subqueries.";
        }

        if (StringUtil.textEquals(subquery.getTableName(),
            this.objectName))
        {
            return "You can\u2019t query on the same object in a subquery as in the main query.";
        }

        if (subquery.getColumns()
                .size() != 1)
        {
            return "More than one reference in IN condition.";
        }

        if (!(subquery.getColumns()
                .get(0) instanceof ColumnRef))
        {
            return "The selected column in a subquery must be a reference field.";
        }

        ColumnRef mainQueryColumn = (ColumnRef) expr.getLeft();

        if (!StringUtil.isEmpty(mainQueryColumn.getTableName()) &&
            !StringUtil.textEquals(mainQueryColumn.getTableName(),
            this.objectName))
        {
            return "The left operand can't use relationships and it should be a column of the main table.";
        }

        objectName = BaseCommand.resolveObjectName(
            nameMapping,
            context,
            subquery.getTableName());
        if (StringUtil.arrayContains(unsupportedObjects, objectName, true) || StringUtil.endsWith(
            objectName,
            "Tag",
            false))
        {
            return "This object " + objectName + " is not currently supported in subqueries";
        }

        if (subquery.getCriteria() != null && QueryUtil.containsInClause(subquery.getCriteria()))
        {
            return "You can\u2019t use subqueries with IN, NOT IN.";
        }

        // Now, we know that the subquery is a supported type (against unsupportedObjects), but does 
        // the subquery contain any unsupported elements.
        try
        {
            // The subquery is evaluated on its own; anything short of Complete means part of it
            // cannot be pushed down.
            SessionHolder initialSession = new SessionHolder(subquery);
            QueryAnalysisInfo queryAnalysisInfo = new QueryAnalysisInfo(
                initialSession,
                1,
                null,
                null);

            if (context.getQueryEvaluator() == null ? !isPushable(subquery) : context.getQueryEvaluator()
                    .evaluate(new EvaluationTask(context, queryAnalysisInfo)).getState() != ResultState.Complete)
            {
                return ("Subquery contains unsupported elements");
            }
        }
        catch (Exception e)
        {
            return ("An error occurred while evaluating the subquery. " + StringUtil.getErrorMessage(e));
        }

        // The columns on both sides of IN must reference each other's object, directly or
        // through one of the objects of a polymorphic reference.

        ColumnMeta childColumn = FieldUtils.getTable(context, subquery.getTableName())
                                            .getColumn(subquery.getColumns().get(0).getColumnName());
        
        ColumnMeta parentColumn = FieldUtils.getTable(context, this.objectName)
                                             .getColumn(mainQueryColumn.getColumnName());

        if (childColumn == null || parentColumn == null)
        {
            return "The left and right operand must query a reference field.";
        }

        String subTable = childColumn.getProperty("referenceto");
        String tableToRef = parentColumn.getProperty("referenceto");

        // At least one side of IN must be a reference field.
        if (StringUtil.isEmpty(subTable) && StringUtil.isEmpty(tableToRef))
        {
            return "The left and right operand must query a reference field.";
        }

        // Accepted when the child refers to the parent, the parent refers to the child's object,
        // or both refer to the same object; polymorphic references are checked per listed object
        // below.
        if (!StringUtil.textEquals(subTable, parentName)
            && !StringUtil.textEquals(tableToRef, BaseCommand.resolveObjectName(nameMapping,
                context, childColumn.getTableName()))
            && !StringUtil.textEquals(subTable, tableToRef))
        {
            boolean tqMatches = false;
            if (StringUtil.toBoolean(childColumn.getProperty("isPolymorphic"), false))
            {
                // Polymorphic references hold a comma-separated list of object names.
                String[] refTables = StringUtil.split(subTable, ",");
                for (String realRefTable : refTables)
                {
                    if (StringUtil.textEquals(realRefTable, parentName))
                    {
                        tqMatches = true;
                        break;
                    }
                }
            }

            if (!tqMatches && StringUtil.toBoolean(parentColumn.getProperty("isPolymorphic"), false))
            {
                String[] refTables = StringUtil.split(tableToRef, ",");
                for (String realRefTable : refTables)
                {
                    if (StringUtil.textEquals(realRefTable, BaseCommand.resolveObjectName(
                        nameMapping,
                        context,
                        childColumn.getTableName())))
                    {
                        tqMatches = true;
                        break;
                    }
                }
            }

            if (!tqMatches)
            {
                return "The left operand must query a primary key or foreign key field. " +
                       "The selected field in a subquery can be a reference field (can\u2019t traverse relationships)" +
                       " and it should reference the same object type as the main query.";
            }
        }

        return null;
    }

    /** Without an engine to ask: the subquery is pushable when its translation leaves nothing unsupported. */
    private boolean isPushable(QueryDefinition subquery) throws AuthException
    {
        QueryMetadata translation = new QueryMetadata(context, subquery, true);
        translation.getSelectList();
        translation.getWhereClause();
        return translation.getUnsupportedClauses().isEmpty();
    }

    private boolean isSubsetPattern(String LIKEPattern)
    {
        // Looking for [digit-digit] or [letter-letter].
        String subsetPattern = "^.*\\[(\\d+-\\d+|[A-Z]-[A-Z])].*$";
        return (Pattern.compile(subsetPattern,
                Pattern.CASE_INSENSITIVE)
                .matcher(LIKEPattern)
                .matches());
    }

    private static boolean isComparisonOp(ComparisonOperator op)
    {
        return op == ComparisonOperator.EQUAL
                    || op == ComparisonOperator.NOT_EQUAL
                    || op == ComparisonOperator.SMALLER_EQUAL
                    || op == ComparisonOperator.BIGGER_EQUAL
                    || op == ComparisonOperator.BIGGER
                    || op == ComparisonOperator.SMALLER;
    }

    /**
     * Checks whether a criteria node compares against the value "000000000000000AAA".
     *
     * @param expr criteria node the value will be extracted from
     * @return true if the single value, or one of the listed values, is "000000000000000AAA", false otherwise
     */
    private static boolean hasEmptyValue(Comparison expr) throws AuthException
    {
        CriteriaValues values = new CriteriaValues();
        // Returns true only if a value is exactly "000000000000000AAA"; a comparison whose values
        // cannot be extracted counts as false.
        if (!FieldUtils.extractValues(expr, new CriteriaValues(), values, null, expr.getOperator(), "other:internalname"))
        {
            return false;
        }

        java.util.List<String> multiValue = values.getValues();
        String singleValue = values.getValue();

        if (multiValue != null && multiValue.size() > 0)
        {
            for (String s : multiValue)
            {
                if ("000000000000000AAA".equals(s))
                {
                    return true;
                }
            }

            return false;
        }
        else
        {
            return "000000000000000AAA".equals(singleValue);
        }
    }

    //objects which are not supported in subqueries.
    public final String[] unsupportedObjects = { "ActivityHistory", "EventAttendee", "OpenActivity", "Attachments",
            "Event", "Note", "Task" };
}
