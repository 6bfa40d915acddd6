package AlbeRix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Builds a WHERE clause from a SOQL parse tree.
 */
public class SoqlWhereBuilder
{
    /**
     * The object name used for evaluation.
     */
    private final String objectName;

    /**
     * The current filter scope detected in this criteria.
     */
    private String filterScope;
    /**
     * Reset at the start of every buildCriteria call and bumped once per accepted IN subquery, so
     * the validator sees how many subqueries came earlier in the same criteria.
     */
    private int subqueryCount = 0;
    private final boolean reportErrors;
    private final boolean nameMapping;
    private final ConnectionConfig connection;
    private final QueryFilter schema;
    private final FormulaSqlBuilder fieldNames;
    private final AliasResolver aliasNames;
    private final RelationshipResolver queryContext;
    private final CriteriaValidator criteriaFormatter;
    private final ArrayList<Object> errors;
    /**
     * Upper-cased names of the date literals; a value matching one is passed through unquoted and
     * unparsed instead of being formatted as a date.
     */
    private final HashSet<String> dateLiterals = new HashSet<>();

    /**
     * Initializes a new builder.
     *
     * @param connection    the connection
     * @param schema        the select statement
     * @param errors        the list of errors
     * @param queryContext    the relation map
     * @param aliasNames      the alias name compiler
     * @param fieldNames        a reference to the column compiler
     * @param reportErrors      whether to report errors
     * @param nameMapping       whether names go through the name mapping (display names, stripped suffixes)
     */
    public SoqlWhereBuilder(ConnectionConfig connection, QueryFilter schema, ArrayList<Object> errors, RelationshipResolver queryContext, AliasResolver aliasNames, FormulaSqlBuilder fieldNames, boolean reportErrors, boolean nameMapping) throws AuthException
    {
        this.schema = schema;
        this.queryContext = queryContext;
        this.connection = connection;
        this.reportErrors = reportErrors;
        this.nameMapping = nameMapping;
        this.fieldNames = fieldNames;
        this.aliasNames = aliasNames;
        this.errors = errors;

        // The relationship map's main table wins over the statement's table name when it is set,
        // so validation runs against the joined base object.
        String name = queryContext != null && !StringUtil.isEmpty(queryContext.getMainTable()) ?
                      queryContext.getMainTable() : schema.getTableName();
        this.objectName = name;

        // The alias goes to the validator; without a relationship alias it falls back to the
        // resolved object name of the statement's table.
        String tableAlias = queryContext != null && !StringUtil.isEmpty(queryContext.getMainTableAlias()) ?
                            queryContext.getMainTableAlias() : BaseCommand.resolveObjectName(nameMapping, connection, schema.getTableName());
        this.criteriaFormatter = new CriteriaValidator(connection, this.objectName, this.nameMapping, tableAlias);

        String[] literals = new String[] { "YESTERDAY", "TODAY", "TOMORROW", "LAST_WEEK", "THIS_WEEK", "NEXT_WEEK", "LAST_MONTH", "THIS_MONTH", "NEXT_MONTH", "LAST_90_DAYS", "NEXT_90_DAYS", "THIS_QUARTER", "LAST_QUARTER", "NEXT_QUARTER", "THIS_YEAR", "LAST_YEAR", "NEXT_YEAR", "THIS_FISCAL_QUARTER", "LAST_FISCAL_QUARTER", "NEXT_FISCAL_QUARTER", "THIS_FISCAL_YEAR", "LAST_FISCAL_YEAR", "NEXT_FISCAL_YEAR" };
        for (String literal : literals)
        {
            dateLiterals.add(literal);
        }

        // These literals take a count after a colon, such as LAST_N_DAYS:30, so buildTypedValue
        // matches them only on the part before the first colon.
        literals = new String[] { "LAST_N_DAYS", "NEXT_N_DAYS", "N_DAYS_AGO", "NEXT_N_WEEKS", "LAST_N_WEEKS", "N_WEEKS_AGO", "NEXT_N_MONTHS", "LAST_N_MONTHS", "N_MONTHS_AGO", "NEXT_N_QUARTERS", "LAST_N_QUARTERS", "N_QUARTERS_AGO", "NEXT_N_YEARS", "LAST_N_YEARS", "N_YEARS_AGO", "NEXT_N_FISCAL_QUARTERS", "LAST_N_FISCAL_QUARTERS", "N_FISCAL_QUARTERS_AGO", "NEXT_N_FISCAL_YEARS", "LAST_N_FISCAL_YEARS", "N_FISCAL_YEARS_AGO" };
        for (String literal : literals)
        {
            dateLiterals.add(literal);
        }
    }

    /**
     * Builds the clause for the HAVING criteria of the statement.
     *
     * @return the HAVING criteria formatted as a clause
     */
    public String getWhereClause() throws AuthException
    {
        // Despite the method name, only the HAVING criteria is built here, always in parentheses
        // and in HAVING mode; an empty string means there is no HAVING.
        if (schema != null && schema.getHaving() != null)
            return buildCriteria(schema.getHaving(), "", true, true);

        return "";
    }

    /**
     * Builds an expression that contains the join relationships for the
     * base table and any subqueries.
     *
     * @return the resolved where clause between columns
     */
    public String buildRelationshipWhere() throws AuthException
    {
        ConditionList where = new ConditionList();
        Expression criteria = schema.getWhere();
        // This IN check is only made when the whole WHERE is a single IN comparison; an IN nested
        // under AND or OR is not reached here.
        if (criteria instanceof InComparison && ((InComparison)criteria).getSubquery().getDefinition().hasNestedQuery())
            QueryUtil.handleResult(errors, criteria, "sql:in", "The where clause cannot support the 'IN' which has the NestedQuery", reportErrors);

        // append to criteria
        if (criteria != null)
        {
            if (queryContext != null && queryContext.getChildCount() > 0)
            { // if it has related tables
                // Lower-cased names of child tables and of parents that differ from their parent
                // table, used to tell which tables may only hold criteria that do not reference
                // them.
                ArrayList<String> tableNames = new ArrayList<>();
                for (JoinEntry entry : queryContext.getEntries())
                {
                    if (entry.isChild())
                    {
                        if (!tableNames.contains(entry.table.toLowerCase()))
                            tableNames.add(entry.table.toLowerCase());
                        if (!StringUtil.isEqual(entry.refTable, entry.main.getName()) &&
                                !tableNames.contains(entry.refTable.toLowerCase()))
                            tableNames.add(entry.refTable.toLowerCase());
                    }
                }

                // adds criteria for each table
                for (TableRef tableRef : QueryUtil.getTables(schema))
                {
                    String name = tableRef.getName();
                    // The lookup ignores case, matching the lower-cased names collected above.
                    if (!StringUtil.listContains(tableNames, name, true))
                        where.add(buildCriteria(criteria, name, false, false));
                    else
                    {
                        // If checkSubquery added any error, the whole relationship WHERE is
                        // dropped and an empty string is returned rather than a partial clause.
                        int count = errors.size();
                        checkSubquery(criteria, name);
                        if (count < errors.size())
                            return "";
                    }
                }
            }
            else
                where.add(buildCriteria(criteria, "", false, false));
        }

        // record type restrictions for conceptual entities
        boolean shouldExposeCE = StringUtil.toBoolean(connection.getProperty("ExposeConceptualEntities"), false);
        // Added conditions are collected in one ConditionList and joined by its toString, so the
        // criteria, id checks and record type filters all end up in the same clause.
        if (queryContext != null && queryContext.getEntries().size() > 0)
        {
            // inner join should exclude null on id
            if (queryContext.getMainType() == JoinType.INNER)
                where.add(buildIdNotNull(queryContext.getEntries()));

            if (shouldExposeCE)
            {
                for (TableRef tableRef : QueryUtil.getTables(schema))
                {
                    ColumnSet idFieldMeta = FieldUtils.getEntityInfo(connection, tableRef.getName(), true);
                    String fieldName = idFieldMeta.getName();
                    if (!StringUtil.isEmpty(idFieldMeta.getProperty("other:recordTypeId")))
                    {
                        for (JoinEntry entry : queryContext.getEntries())
                        {
                            if (!entry.isDerived())
                            {
                                // A non-derived optional left-joined child entry stops the scan
                                // for this table, so no record type filter is added once such an
                                // entry is reached.
                                if ((entry.getJoinType() == JoinType.LEFT && !entry.isRequired() && entry.isChild()))
                                    break;

                                // The record type filter is qualified with the relationship alias
                                // only when the table is reached through a relationship; on the
                                // entry's parent table it is left unqualified.
                                if (StringUtil.isEqual(fieldName, entry.main.getName()))
                                {
                                    where.add(ConditionList.condition("RecordTypeId", "=", "'" + idFieldMeta.getProperty("other:recordTypeId") + "'"));
                                    break;
                                }
                                else if (StringUtil.isEqual(fieldName, entry.table) || StringUtil.isEqual(fieldName, entry.refTable))
                                {
                                    where.add(ConditionList.condition(StringUtil.ifEmpty(entry.alias, entry.relationshipName) + ".RecordTypeId", "=", "'" + idFieldMeta.getProperty("other:recordTypeId") + "'"));
                                    break;
                                }
                            }
                            else if (entry.isDerived() && QueryUtil.matchesTable(entry, tableRef, queryContext.getDuplicateNames()))
                            {
                                where.add(ConditionList.condition("RecordTypeId", "=", "'" + idFieldMeta.getProperty("other:recordTypeId") + "'"));
                                break;
                            }
                        }
                    }
                }
            }
        }
        else if (shouldExposeCE)
        {
            for (TableRef tableRef : QueryUtil.getTables(schema))
            {
                ColumnSet idFieldMeta = FieldUtils.getEntityInfo(connection, tableRef.getName(), true);
                if (!StringUtil.isEmpty(idFieldMeta.getProperty("other:recordTypeId")))
                    where.add(ConditionList.condition("RecordTypeId", "=", "'" + idFieldMeta.getProperty("other:recordTypeId") + "'"));
            }
        }

        return where.toString();
    }

    /**
     * Formats the criteria for an object at a level of recursion.
     *
     * @param criteria  the criteria to format
     * @param tableName name of object (subquery or main)
     * @param useParen  should a paren be added around
     * @param topLevel  whether the criteria comes from the HAVING clause
     */
    public String buildCriteria(Expression criteria, String tableName, boolean useParen, boolean topLevel) throws AuthException
    {
        // Every call resets the subquery counter, including the recursive call for a parenthesised
        // root.
        subqueryCount = 0;
        if (criteria == null)
            return "";

        if (criteria instanceof LogicalExpression)
        {
            boolean inClause = QueryUtil.containsInClause(criteria);
            boolean hasOr = hasOrLogic(criteria);
            // IN together with OR marks the criteria as orInClause; inOnly means IN with only AND
            // logic, and then combined terms are not wrapped in parentheses.
            boolean orInClause = inClause && hasOr;
            boolean inOnly = inClause && !orInClause;

            String origObjName = StringUtil.ifEmpty(tableName, objectName);
            boolean skipLinkedDocument = false;
            // For ContentDocumentLink the filter options record whether the criteria holds no
            // LinkedEntityId equality; the validator receives that flag.
            boolean isContentDocumentLink = StringUtil.isEqual(BaseCommand.resolveObjectName(nameMapping, connection, origObjName), "ContentDocumentLink");
            if (isContentDocumentLink)
                skipLinkedDocument = !isLinkedEntityCriteria(criteria, nameMapping ? FieldUtils.getObjectSchema(connection, origObjName) : null);

            return buildNode(criteria, new FilterOptions(tableName, useParen, topLevel, hasOr, orInClause, inOnly, skipLinkedDocument));
        }
        else if (criteria instanceof ParenExpression)
            return buildCriteria((Expression)((ParenExpression)criteria).getInner(), tableName, true, topLevel);

        return buildNode(criteria, new FilterOptions(tableName, useParen, topLevel, false, false, false, false));
    }

    /**
     * Build a node in the criteria tree
     *
     * @param node    the node
     * @param options the options
     */
    private String buildNode(Expression node, FilterOptions options) throws AuthException
    {
        if (node instanceof LogicalExpression)
            return buildLogical((LogicalExpression)node, options);
        else if (node instanceof ParenExpression)
            return buildNode((Expression)((ParenExpression)node).getInner(), FilterOptions.withParen(options, true));
        else if (node instanceof Comparison)
            return buildLeaf((Comparison)node, options);
        else if (node instanceof UnaryExpression && StringUtil.equalsIgnoreCase(((UnaryExpression)node).getOperator(), "NOT")
                && ((UnaryExpression)node).getOperand() instanceof Expression)
        {
            // NOT is pushed only as a whole: a part dropped inside it would change what it keeps.
            int count = errors.size();
            String inner = buildNode((Expression)((UnaryExpression)node).getOperand(), FilterOptions.withParen(options, false));
            if (count == errors.size() && !StringUtil.isEmpty(inner))
                return "(NOT " + inner + ")";
            if (count == errors.size())
                errors.add(node);
            return "";
        }

        // Any other node is recorded in errors and builds nothing.
        errors.add(node);

        return "";
    }

    /**
     * Builds a leaf by resolving the filter condition.
     *
     * @param cmp     the comparison criteria
     * @param options the formatting options
     */
    private String buildLeaf(Comparison cmp, FilterOptions options) throws AuthException
    {
        // check for unsupported criteria
        String filterEx = criteriaFormatter.checkComparison(cmp, options);

        // An empty message from the validator means the comparison is supported; any other text is
        // reported and the leaf builds nothing.
        if (StringUtil.isEmpty(filterEx))
        {
            if (cmp instanceof InComparison)
                return StringUtil.ifEmpty(buildNested((InComparison)cmp, options), "");

            return options.isHaving() ? buildHaving(cmp) : buildFilter(cmp, options.isUncorrelated());
        }

        QueryUtil.handleResult(errors, cmp, "", filterEx, reportErrors);

        return "";
    }

    /**
     * Builds a logical expression.
     *
     * @param logical the logical expression
     * @param options the formatting options
     */
    private String buildLogical(LogicalExpression logical, FilterOptions options) throws AuthException
    {
        // if paren required, it should always be required from the top
        FilterOptions opt = FilterOptions.withParen(options, false);

        String lhs = buildNode(logical.getLeft(), opt);
        String rhs = buildNode(logical.getRight(), opt);
        // The OR check comes after both sides are built, so errors from the children are still
        // recorded before the OR error for a view.
        if (logical.getOperator() == LogicalOperator.Or && QueryUtil.isView(objectName))
        {
            QueryUtil.handleResult(errors, logical, "300", "Only AND logic operator is supported in views", reportErrors);
            return "";
        }
        else if (!StringUtil.isEmpty(lhs) && !StringUtil.isEmpty(rhs))
            return ConditionList.combine(lhs, logical.getOperator(), rhs, !options.isInOnly());
        else if (logical.getOperator() != LogicalOperator.Or)
        {
            if (!StringUtil.isEmpty(lhs))
                return lhs;
            else if (!StringUtil.isEmpty(rhs))
                return rhs;
        }

        return "";
    }

    /**
     * Builds a nested query in the critiera
     *
     * @param nested    the nested entry
     * @param options   the options to use
     */
    private String buildNested(InComparison nested, FilterOptions options) throws AuthException
    {
        if (nested.getRight() instanceof SubqueryOperand && nested.getSubquery() != null)
        {
            // The validator receives the count of subqueries accepted before this one; the counter
            // only grows after validation passes.
            FilterOptions subOptions = FilterOptions.withSubqueryCount(options, subqueryCount);
            String filterEx = criteriaFormatter.checkSubquery(nested, subOptions);
            if (!StringUtil.isEmpty(filterEx))
                QueryUtil.handleResult(errors, (SubqueryOperand)nested.getRight(), "", filterEx, reportErrors);
            else
            {
                subqueryCount++;
                return buildFilter(nested, options.isUncorrelated());
            }
        }

        return null;
    }

    /**
     * Creates a group predicate for the HAVING expression
     */
    private String buildHaving(Comparison cmp) throws AuthException
    {
        Database lhs = cmp.getLeft();
        String soql = "The HAVING clause can only have aggregate functions in the criteria.";
        if (!(lhs instanceof FunctionExpression))
        {
            QueryUtil.handleResult(errors, cmp, "sql:having", soql, reportErrors);
            return "";
        }

        // The function is checked with HAVING options, so aggregate rules apply rather than WHERE
        // rules.
        soql = criteriaFormatter.checkHaving((FunctionExpression)lhs, new FilterOptions("", false, true, false, false, false, false));
        if (StringUtil.isEmpty(soql))
        {
            String aggName = ((FunctionExpression)lhs).getName();
            // Only the first argument is used and it must be a field, for example SUM(Amount) >
            // 100 becomes the aggregate over the resolved field name.
            String fieldName;
            if (((FunctionExpression)lhs).getArguments().size() == 0)
            {
                // COUNT(*): the rows are counted by their Id
                ColumnSet columns = FieldUtils.getColumns(connection, objectName);
                fieldName = BaseCommand.getColumnName(nameMapping, columns.getColumn(BaseCommand.getIdColumnNameFromTable(nameMapping, columns)), "Id");
            }
            else
                fieldName = aliasNames.resolve((FieldExpression)((FunctionExpression)lhs).getArguments().get(0)).name;
            return ConditionList.condition(aggName + "(" + fieldName + ")", getOperatorSymbol(cmp.getOperator()), cmp.getRight().getValue().format(null, connection.getConverter().getLocale()));
        }

        QueryUtil.handleResult(errors, cmp, "sql:having", soql, reportErrors);

        return "";
    }

    /**
     * Builds a predicate formula or a comparison.
     *
     * @param cmp       the comparison criteria
     * @param uncorrelated  whether criteria is uncorrelated (from a simple analysis)
     */
    private String buildFilter(Comparison cmp, boolean uncorrelated) throws AuthException
    {
        if (cmp == null)
            return "";

        // build formula or simple comparison
        Database expr = cmp.getLeft();
        if (expr instanceof FunctionExpression)
            return buildComparison(cmp, uncorrelated);
        else if (expr instanceof ColumnRef)
            return buildReferenceFilter(cmp, uncorrelated);

        QueryUtil.handleResult(errors, cmp, "500", "Complex criteria", reportErrors);

        return "";
    }

    /**
     * Builds a comparison statement.
     *
     * @param cmp       the comparison criteria
     * @param uncorrelated  whether the criteria is uncorrelated (based on simple analysis)
     */
    private String buildComparison(Comparison cmp, boolean uncorrelated) throws AuthException
    {
        String soql = criteriaFormatter.checkCriteria(cmp);
        if (!StringUtil.isEmpty(soql))
        {
            QueryUtil.handleResult(errors, cmp, "500", soql, reportErrors);
            return "";
        }

        int formulaType = -1;
        String sql;
        FunctionExpression lhs = (FunctionExpression)cmp.getLeft();
        try {
            // When the function is not in the registry the type stays -1, so the value falls
            // through to the unformatted default in buildTypedValue.
            formulaType = connection.getFunctionRegistry((Criteria)null).lookup(lhs).getReturnType();
        }
        catch (Exception ex) {}

        sql = fieldNames.toSql(lhs);
        // a function SOQL lacks, nested in this one, left it out
        if (sql.length() == 0)
        {
            QueryUtil.handleResult(errors, cmp, "500", "The specified criteria cannot be supported by SOQL.", reportErrors);
            return "";
        }
        return ConditionList.predicate(sql, getOperatorSymbol(cmp.getOperator()), buildTypedValue(cmp.getRight(), cmp.getOperator(), null, formulaType), true);
    }

    /**
     * Builds a filter with values specified with an Object.
     *
     * @param criteria      the comparison criteria
     * @param uncorrelated  whether the criteria is uncorrelated (based on a simple analysis)
     */
    private String buildReferenceFilter(Comparison criteria, boolean uncorrelated) throws AuthException
    {
        String sql, cname;

        // get the right value
        Database lhs, rhs;
        lhs = criteria.getLeft();
        cname = ((ColumnRef)lhs).getColumnName();
        rhs = criteria.getRight();

        String soql = criteriaFormatter.checkFilter(criteria);
        if (!StringUtil.isEmpty(soql))
        {
            QueryUtil.handleResult(errors, criteria, "500", soql, reportErrors);
            return "";
        }

        // get the comparison operator
        ComparisonOperator op = criteria.getOperator();

        // no filter scope in sql
        if (StringUtil.isEqual(cname, "FilterScope"))
        {
            // FilterScope is taken from the criteria and stored for getFilterScope; it emits no
            // condition. Anything other than an equality with a plain value throws.
            if (rhs instanceof ValueOperand && op == ComparisonOperator.EQUAL)
            {
                filterScope = rhs.getValue().asString((String)null);
                return "";
            }
            else
                throw new AuthException("", "Incorrect filter scope detected.");
        }

        // A table qualifier on the column selects whose schema is used; otherwise the builder's
        // object.
        String objectName = StringUtil.ifEmpty(((ColumnRef)lhs).getTableName(), this.objectName);
        ColumnSet obj = FieldUtils.getObjectSchema(connection, objectName);
        ColumnMeta colDef = FieldUtils.findColumn(connection, objectName, cname);

        String tableName = null;
        if (aliasNames instanceof QualifiedAliasResolver)
        {
            tableName = aliasNames.resolve((FieldExpression)lhs).name;
            // For a polymorphic reference the last segment of the qualified name is replaced by
            // the pointed relationship's Type field, for example Owner.Name becomes the pointed
            // name plus .Type.
            if (!StringUtil.isEmpty(colDef.getProperty("polymorphicnamepointing")))
                tableName = buildPolymorphicName(colDef, tableName);
        }
        else if (!StringUtil.isEmpty(colDef.getProperty("polymorphicnamepointing")))
            tableName = polymorphicTypeField(colDef);

        if (tableName == null)
            tableName = BaseCommand.getInternalColumnName(nameMapping, obj, cname);

        if (rhs instanceof SubqueryOperand)
        {
            QueryDefinition select = ((SubqueryOperand)rhs).getQuery();
            QueryMetadata ref = new QueryMetadata(connection, select, reportErrors);
            sql = ConditionList.subquery(ref.getSelectList(), BaseCommand.resolveObjectName(nameMapping, connection, select.getTableName()), ref.getWhereClause());
            return ConditionList.predicate(tableName, getOperator(colDef, op), sql, true);
        }
        else
        {
            // build the filter for the value
            boolean isIdOrRef = BaseCommand.isIdOrReference(colDef);
            try {
                String value = buildValue(rhs, op, colDef);
                return ConditionList.correlatedPredicate(tableName, getOperator(colDef, op), value, true, uncorrelated);
            }
            catch (Exception ex)
            {
                String exMsg = StringUtil.getMessage(ex);
                // Only an invalid id error on an id or reference column is turned into a reported
                // error; any other failure is rethrown.
                if (ex instanceof QueryLimitException && StringUtil.contains(exMsg, "Invalid Salesforce ID", true) && isIdOrRef)
                {
                    QueryUtil.handleResult(errors, criteria, "500", exMsg, reportErrors);
                    return "";
                }

                throw ex;
            }
        }
    }

    /**
     * Builds a polymorphic name.
     */
    private String buildPolymorphicName(ColumnMeta colDef, String tableName)
    {
        // With a single segment the result is just the Type field; otherwise every segment but the
        // last is kept.
        String[] tokens = StringUtil.split(tableName, ".");
        if (tokens.length > 1)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0 ; i < tokens.length ; i++)
            {
                if (i == tokens.length - 1)
                    sb.append(polymorphicTypeField(colDef));
                else
                    sb.append(tokens[i]).append(".");
            }

            return sb.toString();
        }
        else
            return polymorphicTypeField(colDef);
    }

    /**
     * Sends an error for a subquery in the criteria.
     */
    private void checkSubquery(Expression expr, String parentName) throws AuthException
    {
        if (expr instanceof LogicalExpression)
        {
            checkSubquery(((LogicalExpression)expr).getLeft(), parentName);
            checkSubquery(((LogicalExpression)expr).getRight(), parentName);
        }
        else if (expr instanceof ParenExpression)
            checkSubquery((Expression)((ParenExpression)expr).getInner(), parentName);
        else if (expr instanceof Comparison)
        {
            // Any comparison that references the child or parent table is reported, recursing
            // through AND, OR and parentheses.
            if (QueryUtil.containsField(parentName, (Comparison)expr))
                QueryUtil.handleResult(errors, expr, "", "SUBSOQL: Criteria that could not be honoured in p2C relationship queries is found!", reportErrors);
        }
    }

    /**
     * Builds an "!= NULL" for child relations.
     */
    private String buildIdNotNull(ArrayList<JoinEntry> entries)
    {
        // One Id != NULL per relationship entry on the referenced (parent) side, reached through its
        // relationship path from the main table.
        ConditionList where;
        where = new ConditionList();
        for (JoinEntry entry : entries)
        {
            where.add(ConditionList.condition(entry.main.getAlias() + "." + StringUtil.ifEmpty(entry.path, entry.relationshipName) + ".Id",
                    "!=", "NULL"));
        }

        return where.toString();
    }

    /**
     * Determines whether a set of criteria is a linked entity criteria on the ContentDocumentLink.
     */
    private boolean isLinkedEntityCriteria(Expression criteria, ColumnSet obj) throws AuthException
    {
        if (criteria == null)
            return false;
        else if (criteria instanceof LogicalExpression)
        {
            // True if any comparison in the tree is an equality on LinkedEntityId, whether joined
            // by AND or OR.
            return isLinkedEntityCriteria(((LogicalExpression)criteria).getLeft(), obj) ||
                   isLinkedEntityCriteria(((LogicalExpression)criteria).getRight(), obj);
        }
        else if (criteria instanceof ParenExpression)
            return isLinkedEntityCriteria((Expression)((ParenExpression)criteria).getInner(), obj);
        else if (criteria instanceof Comparison)
        {
            Comparison cmp = (Comparison)criteria;
            return cmp.getOperator() == ComparisonOperator.EQUAL && StringUtil.isEqual(BaseCommand.getInternalColumnName(nameMapping, obj, cmp.getFieldName()), "LinkedEntityId");
        }

        return false;
    }

    /**
     * Determines whether a set of criteria contains "OR" logic.
     */
    private boolean hasOrLogic(Expression criteria)
    {
        if (criteria instanceof ParenExpression)
            return hasOrLogic((Expression)((ParenExpression)criteria).getInner());
        // NOT (a AND b) is NOT a OR NOT b, and its terms need their parentheses
        if (criteria instanceof UnaryExpression)
            return !(((UnaryExpression)criteria).getOperand() instanceof Comparison);
        if (criteria instanceof LogicalExpression)
        {
            if (((LogicalExpression)criteria).getOperator() == LogicalOperator.Or)
                return true;
            else
                return hasOrLogic(((LogicalExpression)criteria).getLeft()) ||
                       hasOrLogic(((LogicalExpression)criteria).getRight());
        }
        return false;
    }

    /**
     * Returns the column name corresponding with a polymorphic reference.
     */
    private String polymorphicTypeField(ColumnMeta colDef)
    {
        return colDef.getProperty("polymorphicnamepointing") + ".Type";
    }

    /**
     * Builds a parenthesized list of values for a comparison.
     *
     * @param val       the values to build
     * @param op        the comparison operator
     * @param colDef    the column formula
     */
    private String buildValueList(ValueList val, ComparisonOperator op, ColumnMeta colDef) throws AuthException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");

        int idx = 0;
        Database[] vals = val.getValues();
        for (Database db : vals)
        {
            String out = buildValue(db, op, colDef);
            if (idx > 0)
                sb.append(",");
            sb.append(out);
            idx++;
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * Builds a single value for a comparison.
     *
     * @param ex      the value to build
     * @param op        the comparison operator
     * @param colDef    the column formula
     */
    private String buildValue(Database ex, ComparisonOperator op, ColumnMeta colDef) throws AuthException
    {
        return buildTypedValue(ex, op, colDef, -1);
    }

    /**
     * Builds a value.
     */
    private String buildTypedValue(Database ex, ComparisonOperator op, ColumnMeta colDef, int formulaType) throws AuthException
    {
    if (ex instanceof ValueList)
        return buildValueList((ValueList)ex, op, colDef);

    String soqlType = "";
    boolean asStrings = connection.getBooleanProperty("DBAmpBooleansAsStrings", false);
    if (colDef != null)
        soqlType = colDef.getProperty("sf_type");

    String msg = criteriaFormatter.checkValue(ex, op, colDef);
    if (!StringUtil.isEmpty(msg))
        throw new QueryLimitException("500", msg);

    int expectedType = colDef == null ? formulaType : colDef.getSqlType();
    // Values are formatted with Locale.US so numbers and dates do not follow the connection's
    // locale.
    String value = ex.getValue().format("", Locale.US);

    if (StringUtil.isEmpty(value))
    {
        // A null value becomes the keyword null with a trailing space; an empty string stays a
        // quoted empty literal.
        if (ex.getValue().getKind() == ValueType.NULL)
        { // value is not set
            return "null ";
        }
        else
        { // value is an empty string
            return "''";
        }
    }
    else if (ex instanceof ValueOperand && BaseCommand.isIdOrReference(colDef))
    {
        // Ids must be 15 or 18 characters; any other length is replaced by an 18-character
        // placeholder so the query stays well-formed.
        if (value.length() != 15 && value.length() != 18)
            return QueryUtil.quoteLiteral("xxxxxxxxxxxxxxxxxx", op);
        return QueryUtil.quoteLiteral(value, op);
    }

    // remove for date literals
    // because date literals don't have quotes
    switch (expectedType)
    {
        // DOUBLE and DECIMAL are converted to a double and rendered as a number, for example "12"
        // becomes a numeric literal.
        case Types.DOUBLE:
        case Types.DECIMAL:
            return StringUtil.formatNumber(((Double)connection.getConverter().convert(value, Types.DOUBLE, -1)).doubleValue());
        case Types.BOOLEAN :
            return StringUtil.toBoolean(value, false) ? "true" : "false";
        case Types.VARCHAR:
            // With the booleans-as-strings setting, a string column whose sf_type is boolean is
            // still written as true or false unquoted.
            if (asStrings && StringUtil.isEqual(soqlType, "boolean"))
                return StringUtil.toBoolean(value, false) ? "true" : "false";
            return QueryUtil.quoteLiteral(value, op);
        case Types.TIME:
            return BaseCommand.toTimeString(value);
        case Types.TIMESTAMP:
        case Types.DATE:
            // A date literal, alone or before a colon count such as NEXT_N_DAYS:7, is returned as
            // written; other values are parsed and reformatted.
            if (dateLiterals.contains(StringUtil.toUpperCase(value)) ||
                    (StringUtil.containsToken(value, ":", false) && dateLiterals.contains(StringUtil.toUpperCase(StringUtil.split(value, ":")[0]))))
                return value;
            else
            {
                // Only date-times are turned to UTC; a date stays the day written.
                DateParser dp = DateParser.parse(value, false, expectedType == Types.TIMESTAMP);
                // TIMESTAMP keeps time and zone (2020-01-05T10:00:00Z); DATE is date only, for example 2020-01-05.
                if (expectedType == Types.TIMESTAMP)
                    return dp.format("yyyy-MM-dd'T'HH:mm:ssXXX");
                return dp.format("yyyy-MM-dd");
            }
        default:
            return value;
    }
}

    /**
     * Gets the operator for the column formula and the comparison operator
     */
    private String getOperator(ColumnMeta colDef, ComparisonOperator op)
    {
        String soqlType = colDef.getProperty("sf_type");
        return getOperatorForType(soqlType, op);
    }

    /**
     * Gets the operator for the soql type and the comparison operator.
     */
    private String getOperatorForType(String soqlType, ComparisonOperator op)
    {
        String operator;

        // For multipicklist columns IN and NOT IN become includes and excludes; everything else
        // uses the plain symbol.
        if (StringUtil.isEqual(soqlType, "multipicklist") && op == ComparisonOperator.IN)
        {
            operator = "includes";
        }
        else if (StringUtil.isEqual(soqlType, "multipicklist") && op == ComparisonOperator.NOT_IN)
        {
            operator = "excludes";
        }
        else
            operator = getOperatorSymbol(op);

        return operator;
    }

    /**
     * Gets the operator symbol.
     *
     * @param op    the Soql operator
     */
    private String getOperatorSymbol(ComparisonOperator op)
    {
        String operator;

        // IS and IS NOT map to = and != because the null value is written as a plain literal.
        if (op == ComparisonOperator.IS)
        {
            operator = "=";
        }
        else if (op == ComparisonOperator.IS_NOT)
        {
            operator = "!=";
        }
        else
            operator = Comparison.operatorSymbol(op);

        return operator;
    }

    /**
     * Gets the filter scope.
     */
    public String getFilterScope()
    {
        return filterScope;
    }
}
