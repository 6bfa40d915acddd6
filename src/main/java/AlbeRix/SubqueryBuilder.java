/*
 * Builds a parenthesized child subquery for the select list of a parent-to-child join and appends
 * it to a clause builder. For each column, appendSubqueries picks the first relationship entry the
 * column belongs to and passes both to resolveJoin. resolveJoin records the qualified column and
 * the single parent relation allowed. buildSubquery then emits everything collected, with an
 * optional WHERE clause built from record-type filters and the parent query's condition. State
 * accumulates across calls, so a later build repeats the columns already collected.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.HashMap;

class SubqueryBuilder
{
    /**
     * When true, table and column names are resolved through connection metadata, and the
     * described table is cached in currentTable.
     */
    private final boolean nameMapping;
    private final ArrayList<String> duplicateNames;
    private final boolean qualifyColumns;
    private final ConnectionConfig connection;
    private final QueryFilter parentQuery;
    private final RelationshipResolver relationships;

    /**
     * Assigned only in name-mapping mode, and reloaded only when a column from a different table
     * arrives.
     */
    private ColumnSet currentTable;
    /**
     * The one parent relation this subquery may use; setParentRelation sets it once and
     * buildSubquery requires it.
     */
    private JoinEntry parentRelation = null;
    /**
     * Select-list entries in insertion order, kept free of duplicates by isSameName.
     */
    private ArrayList<String> joinConditions = new ArrayList<String>();
    /**
     * Maps a lowercased table name to the alias its columns are qualified with; the first alias
     * stored for a table wins.
     */
    private HashMap<String, String> aliasByField = new HashMap<String, String>();

    /**
     * {0} is the field list, {1} the relationship path and {2} the WHERE clause or an empty
     * string.
     */
    private final String SUBQUERY_TEMPLATE = " ( SELECT {0} FROM {1} {2}) ";

    public SubqueryBuilder(boolean nameMapping, boolean qualifyColumns, ConnectionConfig connection,
        QueryFilter parentQuery, RelationshipResolver relationships)
    {
        this.parentQuery = parentQuery;
        this.connection = connection;
        this.nameMapping = nameMapping;
        this.relationships = relationships;
        this.qualifyColumns = qualifyColumns;
        this.duplicateNames = relationships.getDuplicateNames();
    }

    /**
     * Entries are scanned in order, and only the first match is used for each column: either a
     * direct entry whose field matches, or a non-reverse entry that matches by alternate or
     * reference field. Columns matching no entry are skipped without error.
     */
    public void appendSubqueries(ArrayList<FieldExpression> subqueries, StringBuilder queryBuilder) throws AuthException
    {
        for (FieldExpression column : subqueries)
        {
            for (JoinEntry relation : relationships.getEntries())
            {
                if (QueryUtil.matchesField(relation, column.getTableRef(), duplicateNames) && relation.isDirect())
                {
                    resolveJoin(column, relation);
                    break;
                }
                else if (!relation.isReverse() &&
                    (QueryUtil.matchesAltField(relation, column.getTableRef(), duplicateNames) ||
                    QueryUtil.matchesReferenceField(relation, column.getTableRef(), duplicateNames)))
                {
                    resolveJoin(column, relation);
                    break;
                }
            }
        }

        buildSubquery(queryBuilder);
    }

    public void resolveJoin(FieldExpression column, JoinEntry relation) throws AuthException
    {
        // The table is described again only when the column's table differs from the cached one.
        if (nameMapping &&
            (currentTable == null ||
                !StringUtil.isSameName(currentTable.getEntry(0), column.getTableName())))
        {
            currentTable = FieldUtils.describeTable(connection, column.getTableName());
        }
        String relationObj = relation.main.getName();
        String table = BaseCommand.resolveObjectName(nameMapping, connection, column.getTableName());
        String field = BaseCommand.getInternalColumnName(nameMapping, currentTable, column.getColumnName());
        String joinRow;
        // On a direct match this entry becomes the parent relation, and the column is qualified
        // with the resolved table name: a table Contact and a field Email give Contact.Email.
        if (QueryUtil.matchesField(relation, column.getTableRef(), duplicateNames) && relation.isDirect())
        {
            setParentRelation(relation);
            joinRow = table + "." + field;
            if (!aliasByField.containsKey(column.getTableName().toLowerCase()))
                aliasByField.put(column.getTableName().toLowerCase(), table);
        }
        else
        {
            // A child relation matched by alternate field takes its parent relation from the first
            // direct entry for the same table and is qualified with its own alias. A relation
            // chosen through a reference field, or through an alternate field on a non-child
            // relation, falls through to the error below.
            if (QueryUtil.matchesAltField(relation, column.getTableRef(), duplicateNames) && relation.isChildRelation())
            {
                for (JoinEntry entry : relationships.getEntries())
                {
                    if (StringUtil.isSameName(entry.table, relation.table) && entry.isDirect())
                    {
                        setParentRelation(entry);
                        break;
                    }
                }
                // parentRelation may already have been set by an earlier column, so this branch
                // can succeed even when this table has no direct entry.
                if (parentRelation != null && !StringUtil.isEmpty(parentRelation.childRelationshipName))
                {
                    joinRow = relation.alias + "." + field;
                    if (!aliasByField.containsKey(column.getTableName().toLowerCase()))
                        aliasByField.put(column.getTableName().toLowerCase(), relation.alias);
                }
                else
                {
                    throw new AuthException("", "Could not find the p2c relation between " + relationObj + " AND " + relation.table);
                }
            }
            else
            {
                throw new AuthException("", "Could not find valid relationship for column " + column.getTableName() + "." + column.getColumnName());
            }
        }

        // The column is wrapped for currency conversion, using freshly described metadata, before
        // the duplicate check, so the converted text is what gets compared.
        if (qualifyColumns)
        {
            ColumnMeta entry = FieldUtils.describeTable(connection, column.getTableName()).getField(column.getColumnName());
            joinRow = QueryUtil.applyCurrencyConversion(entry, joinRow, true);
        }

        if (!containsString(joinConditions, joinRow))
            joinConditions.add(joinRow);
    }

    public void buildSubquery(StringBuilder joinClause) throws AuthException
    {
        StringBuilder fieldList = new StringBuilder();
        StringBuilder filterClause = new StringBuilder();
        for (String column : joinConditions)
        {
            if (fieldList.length() > 0)
                fieldList.append(", ");
            fieldList.append(column);
        }

        // A comma separates this subquery from text already in the clause.
        if (joinClause.length() > 0)
            joinClause.append(",");

        //check for conceptual entity mappings
        if (StringUtil.getBoolean(connection.getValue("ExposeConceptualEntities"), false))
        {
            for (String table : StringUtil.keysOf(aliasByField))
            {
                ColumnSet metadataResult = FieldUtils.fetchMetadata(connection, table, true);
                if (!StringUtil.isEmpty(metadataResult.getValue("other:recordTypeId")))
                {
                    if (filterClause.length() > 0)
                        filterClause.append(" AND ");
                    filterClause.append(aliasByField.get(table) + ".RecordTypeId='" +
                        metadataResult.getValue("other:recordTypeId") + "'");
                }
            }
        }
        //use the query condition (if available) to see if we can add a parent/child filter
        if (parentQuery != null && parentQuery.getCondition() != null)
        {
            // Propagating the condition needs the parent relation, so without one the build fails
            // here, before any filter is made.
            if (parentRelation == null)
            {
                throw new AuthException("500", "Unable to detect the PARENT-TO-CHILD " +
                    "relationship when building the SOQL subquery.");
            }
            String whereClause = buildFilterCondition(parentQuery.getCondition());
            if (!StringUtil.isEmpty(whereClause))
            {
                if (filterClause.length() > 0)
                    filterClause.append(" AND ");
                filterClause.append(whereClause);
            }
        }

        // The parent relation is required even without a condition, because it supplies the FROM
        // path.
        if (parentRelation == null)
        {
            throw new AuthException("500", "Unable to detect the PARENT-TO-CHILD " +
                "relationship when building the SOQL subquery.");
        }
        // With fields Contact.Name and Contact.Email, main alias a, relationship Contacts and no
        // filter, this appends " ( SELECT Contact.Name, Contact.Email FROM a.Contacts ) ".
        joinClause.append(StringUtil.format(SUBQUERY_TEMPLATE, new String[] {
            fieldList.toString(),
            relationships.getMainTableAlias() + "." + parentRelation.childRelationshipName,
            filterClause.length() == 0 ? "" : "WHERE " + filterClause.toString()
        }));
    }

    /**
     * Relations are compared by identity, so a second, different entry aborts the join.
     */
    private void setParentRelation(JoinEntry parentRelation) throws AuthException
    {
        if (this.parentRelation == null)
        {
            this.parentRelation = parentRelation;
        }
        else if (this.parentRelation != parentRelation)
        {
            throw new AuthException("", "Only one parent-to-child relationship is allowed when executing joins!");
        }
    }

    /**
     * Only AND nodes and comparisons on a column are translated. An AND node keeps whichever sides
     * produced text and wraps both in parentheses when both did. Anything else, OR included,
     * yields an empty string.
     */
    private String buildFilterCondition(Database expr) throws AuthException
    {
        StringBuilder sb = new StringBuilder();

        if (expr instanceof LogicalExpression &&
            ((LogicalExpression)expr).getOperator() == LogicalOperator.And)
        {
            LogicalExpression logicalExpr = (LogicalExpression)expr;
            String lo = buildFilterCondition(logicalExpr.getLeft());
            String ro = buildFilterCondition(logicalExpr.getRight());
            if (!StringUtil.isEmpty(lo) && !StringUtil.isEmpty(ro))
                sb.append("(")
                    .append(lo)
                    .append(" ")
                    .append(logicalExpr.getOperator())
                    .append(" ")
                    .append(ro)
                    .append(")");
            else if (!StringUtil.isEmpty(lo))
                sb.append(lo);
            else
                sb.append(ro);
        }
        else if (expr instanceof Comparison && ((Comparison)expr).getLeft() instanceof ColumnRef)
        {
            //if we have a comparison whose left-column belongs to the reference parent-to-child table,
            //we can try and add it to the subquery filter
            Comparison comparisonExpr = (Comparison) expr;
            ColumnRef left = (ColumnRef) comparisonExpr.getLeft();
            String refTable = parentRelation.refTable;
            String relationship = parentRelation.relationshipName;
            // The comparison qualifies only when its column belongs to the parent relation's
            // reference table and relationship, and resolves to the id field.
            boolean isRel = StringUtil.isSameName(left.getTableAlias(), refTable) &&
                            StringUtil.isSameName(left.getTableRef().getName(), relationship);
            isRel = isRel && StringUtil.isSameName(BaseCommand.resolveFieldName(nameMapping,
                connection,
                refTable, left.getColumnName()), "id");
            String valColName = null;
            if (isRel)
            {
                if (parentRelation.condition == null)
                {
                    throw new AuthException("500", "Unable to retrieve the join condition " +
                        "for PARENT-TO-CHILD relationship when building filter propagation.");
                }

                Comparison join = parentRelation.condition;
                FieldExpression jleft = (FieldExpression) join.getLeft();
                FieldExpression jright = (FieldExpression) join.getRight();
                // The side of the join condition on the relation's table supplies the column. For
                // example, with child.AccountId = parent.Id and child as that table, ref.Id =
                // '001' produces AccountId, the operator's text, then '001'.
                if (StringUtil.isSameName(jleft.getTableName(), this.parentRelation.table))
                {
                    valColName = jleft.getColumnName();
                }
                else if (StringUtil.isSameName(jright.getTableName(), this.parentRelation.table))
                {
                    valColName = jright.getColumnName();
                }

                if (!StringUtil.isEmpty(valColName))
                {
                    // Right-hand operands other than a single value or a value list add nothing.
                    if (comparisonExpr.getRight() instanceof ValueOperand)
                    {
                        sb.append(valColName).append(" ").append(comparisonExpr.getOperator()).append(
                            " ").append(this.formatFilterValues(comparisonExpr));
                    }
                    else if (comparisonExpr.getRight() instanceof ValueList)
                    {
                        sb.append(valColName).append(" ").append(comparisonExpr.getOperator()).append(
                            " (").append(this.formatFilterValues(comparisonExpr)).append(")");
                    }
                }
            }
        }
        return sb.toString();
    }

    private String formatFilterValues(Comparison expr)
    {
        StringBuilder output = new StringBuilder();
        // A single value, and each list item, is quoted after escaping; list items are comma
        // separated, and an empty list gives an empty string.
        if (expr.getRight() instanceof ValueOperand)
        {
            output.append("'").append(escapeLiteral(((ValueOperand) expr.getRight()).getLiteral())).append("'");
        }
        else if (expr.getRight() instanceof ValueList)
        {
            ValueList tmpVals = (ValueList)expr.getRight();
            for (Database val : tmpVals.getValues())
            {
                if (output.length() > 0)
                    output.append(",");
                output.append("'").append(escapeLiteral(val.getValue().asString(""))).append("'");
            }
        }

        return output.toString();
    }

    private static String escapeLiteral(Object value)
    {
        String text = String.valueOf(value);
        // Backslashes are doubled before quotes are escaped, so the escape added for a quote is
        // not doubled: O'Brien becomes O\'Brien.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Compares with StringUtil.isSameName rather than equals.
     */
    private boolean containsString(ArrayList<String> list, String item)
    {
        for (String check : list)
        {
            if (StringUtil.isSameName(check, item))
                return true;
        }
        return false;
    }

    /**
     * Same as appendSubqueries.
     */
    public void appendChildFields(ArrayList<FieldExpression> subqueries, StringBuilder queryBuilder) throws AuthException
    {
        appendSubqueries(subqueries, queryBuilder);
    }
}
