package AlbeRix;

import java.util.ArrayList;

/**
 * Turns one SELECT into SOQL: the relationship resolver, the field builder, the WHERE/HAVING
 * builder and the formula builder work on the same statement. Parts that cannot be pushed are
 * collected in rows.
 */
public class QueryBuilder
{
    private final ConnectionConfig connection;
    private final QueryFilter query;
    private final ArrayList<Object> rows;
    private final boolean nameMapping;
    private final boolean reportErrors;
    private final AliasResolver aliases;
    private final RelationshipResolver resolver;
    private final FormulaSqlBuilder formulaBuilder;
    private SoqlFieldBuilder selectBuilder;
    private SoqlWhereBuilder whereBuilder;
    private String selectList;
    private String aliasMap;
    private String where;
    private String having;
    private String soql;
    private String soqlTable;

    /**
     * @param nameMapping  whether names go through the connection's name mapping (display names, stripped suffixes)
     * @param reportErrors whether unsupported parts are collected in rows instead of thrown
     */
    public QueryBuilder(ConnectionConfig connection, QueryFilter query, ArrayList<Object> rows, boolean nameMapping, boolean reportErrors) throws AuthException
    {
        this.connection = connection;
        this.query = query;
        this.rows = rows;
        this.nameMapping = nameMapping;
        this.reportErrors = reportErrors;
        // A null join list and an empty one both mean no joins, which selects the plain
        // AliasResolver.
        boolean joined = query.getJoins() != null && query.getJoins().size() > 0;
        // Built before the aliases because QualifiedAliasResolver reads this resolver's entries.
        this.resolver = new RelationshipResolver(connection, query, rows, QueryUtil.collectTables(query), nameMapping);
        this.aliases = joined ? new QualifiedAliasResolver(connection, nameMapping, this.resolver) : new AliasResolver(connection, nameMapping);
        // Formulas resolve column names through the same aliases as the select list.
        this.formulaBuilder = new FormulaSqlBuilder(connection, new FormulaMapper(this.aliases), reportErrors, nameMapping);
        // Runs in the constructor, so every builder sees real columns instead of * items.
        expandAllColumns();
    }

    /** Replaces * and t.* in the select list by the columns of the tables (pseudo columns left out). */
    private void expandAllColumns() throws AuthException
    {
        ExpressionList<FieldExpression> columns = this.query.getColumns();
        for (int i = 0; i < columns.size(); i++)
        {
            if (!(columns.get(i) instanceof AllColumnsRef))
                continue;
            // The * item is removed and its columns are inserted at the same place. For example,
            // [Id, *, X] over a table with A and B becomes [Id, A, B, X].
            AllColumnsRef all = (AllColumnsRef) columns.remove(i);
            ExpressionList<TableRef> tables;
            // t.* expands only its own table. A bare * expands every table of the statement in
            // collectTables order.
            if (all.getTable() != null)
            {
                tables = new ExpressionList<TableRef>();
                tables.add(all.getTable());
            }
            else
                tables = QueryUtil.collectTables(this.query);
            int at = i;
            for (TableRef table : tables)
            {
                // Columns come from the parent table's metadata but keep the original TableRef, so
                // its alias still qualifies them.
                for (ColumnMeta column : FieldUtils.getColumns(this.connection, QueryUtil.resolveParentTable(table).getName()).getColumns())
                {
                    // A missing IsPseudoColumn attribute counts as false, so the column is kept.
                    if (!StringUtil.toBoolean(column.getAttribute("IsPseudoColumn"), false))
                        columns.add(at++, new ColumnRef(table, column.getName()));
                }
            }
            // i moves to the last inserted column so the loop does not rescan the new columns. In
            // the example, at=3 and the next check is X. If nothing was inserted, at-1 makes the
            // loop recheck the item that moved into position i.
            i = at - 1;
        }
    }

    public RelationshipResolver getRelationshipResolver()
    {
        return this.resolver;
    }

    public FormulaSqlBuilder getFormulaBuilder()
    {
        return this.formulaBuilder;
    }

    /** The select-list builder; relationship queries when the statement has joins. */
    public SoqlFieldBuilder getSelectBuilder() throws AuthException
    {
        if (this.selectBuilder == null)
        {
            QueryOptions options = new QueryOptions(this.aliases);
            // The choice depends on whether the resolver holds entries, not on whether the
            // statement has joins; the joins only choose the alias resolver.
            if (this.resolver.getEntryCount() > 0)
                this.selectBuilder = new RelationshipQuery(options, this.formulaBuilder, this.resolver, this.connection, this.query);
            else
                this.selectBuilder = new SoqlFieldBuilder(options, this.formulaBuilder, this.connection, this.query);
        }
        return this.selectBuilder;
    }

    private SoqlWhereBuilder getWhereBuilder() throws AuthException
    {
        if (this.whereBuilder == null)
        {
            // Join information reaches the WHERE builder only when the resolver has entries.
            RelationshipResolver joins = (this.resolver.getEntryCount() > 0) ? this.resolver : null;
            this.whereBuilder = new SoqlWhereBuilder(this.connection, this.query, this.rows, joins, this.aliases, this.formulaBuilder, this.reportErrors, this.nameMapping);
        }
        return this.whereBuilder;
    }

    // built once: the builders number expression aliases and collect binary columns as they go
    public String getSelectList() throws AuthException
    {
        if (this.selectList == null)
            this.selectList = getSelectBuilder().buildFieldList();
        return this.selectList;
    }

    public String getAliasMap() throws AuthException
    {
        if (this.aliasMap == null)
            this.aliasMap = getSelectBuilder().buildAggregateList();
        return this.aliasMap;
    }

    public ArrayList<Integer> getBinaryFields() throws AuthException
    {
        // getSelectList() must run first because building the select list fills the binary
        // indexes.
        getSelectList();
        return getSelectBuilder().getBinaryIndexes();
    }

    public String getJoinTables() throws AuthException
    {
        return this.resolver.toFieldList();
    }

    /** API name of the main table of a relationship query; null without joins. */
    public String getJoinTableName() throws AuthException
    {
        return this.resolver.getMainTableAlias();
    }

    /** WHERE text. */
    public String getWhereClause() throws AuthException
    {
        if (this.where == null)
            this.where = getWhereBuilder().buildRelationshipWhere();
        return this.where;
    }

    public String getFilter() throws AuthException
    {
        return getWhereClause();
    }

    /** HAVING text. */
    public String getHavingClause() throws AuthException
    {
        if (this.having == null)
            this.having = getWhereBuilder().getWhereClause();
        return this.having;
    }

    /** GROUP BY items as SOQL, comma separated; empty when the statement has no GROUP BY. */
    public String getGroupByClause() throws AuthException
    {
        StringBuilder sb = new StringBuilder();
        ExpressionList<FieldExpression> items = this.query.getGroupBy();
        // DISTINCT without GROUP BY becomes GROUP BY over every select column. For example, SELECT
        // DISTINCT Name gives GROUP BY Name.
        if (this.query.isDistinct() && items.size() == 0)
        {
            // SOQL has no DISTINCT: grouping by every selected column gives each value once
            if (this.resolver.getEntryCount() > 0 || this.query.isAggregate())
                throw new AuthException("500", "SELECT DISTINCT is supported in SOQL only for the columns of one object.");
            items = this.query.getColumns();
        }
        for (FieldExpression item : items)
        {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(toSoqlExpression(item));
        }
        return sb.toString();
    }

    /** ORDER BY items as SOQL, e.g. "Name DESC NULLS LAST,Id"; empty when there is none. */
    public String getOrderByClause() throws AuthException
    {
        StringBuilder sb = new StringBuilder();
        for (FieldExpression item : this.query.getOrderBy())
        {
            if (sb.length() > 0)
                sb.append(",");
            if (item instanceof OrderByItem)
            {
                OrderByItem order = (OrderByItem) item;
                sb.append(toSoqlExpression(order.getItem()));
                if (order.isDescending())
                    sb.append(" DESC");
                // With no NULLS setting, no NULLS clause is written and the server's default
                // ordering applies.
                if (order.getNullsFirst() != null)
                    sb.append(order.getNullsFirst().booleanValue() ? " NULLS FIRST" : " NULLS LAST");
            }
            else
                sb.append(toSoqlExpression(item));
        }
        return sb.toString();
    }

    /**
     * The SOQL name of a GROUP BY or ORDER BY item: a column, a select alias standing for a
     * select item, or a function of columns.
     */
    private String toSoqlExpression(Database item) throws AuthException
    {
        // AllColumnsRef is not treated as a column here.
        if (item instanceof ColumnRef && !(item instanceof AllColumnsRef))
        {
            ColumnRef col = (ColumnRef) item;
            // Only an unqualified name can be a select alias; t.x is always a column.
            if (col.getTable() == null && StringUtil.isEmpty(col.getTableAlias()))
            {
                // a select alias: sort or group by the item it names
                for (FieldExpression selected : this.query.getColumns())
                {
                    // Only function items whose alias matches (ignoring case) are substituted. A
                    // name that matches a plain column alias falls through and is treated as a
                    // column name.
                    if (selected instanceof FunctionExpression && StringUtil.equalsIgnoreCase(selected.getAlias(), col.getColumnName()))
                        return toSoqlExpression(selected);
                }
            }
            TableRef table = QueryUtil.resolveTable(col, this.query.getTable());
            BaseCommand.validateColumn(table.getName(), FieldUtils.getColumns(this.connection, table.getName()), col.getColumnName());
            return this.aliases.resolve(col).name;
        }
        if (item instanceof FunctionExpression)
        {
            FunctionExpression fn = (FunctionExpression) item;
            StringBuilder sb = new StringBuilder(fn.getName()).append("(");
            for (int i = 0; i < fn.getArguments().size(); i++)
            {
                Database arg = fn.getArguments().get(i);
                if (i > 0)
                    sb.append(",");
                // * and t.* arguments add nothing, so COUNT(*) becomes COUNT(). The comma before
                // such an argument is still written.
                if (arg instanceof WildcardOperand || arg instanceof AllColumnsRef)
                    continue;
                // Literals and other expressions are refused; arguments must be columns or nested
                // functions.
                if (!(arg instanceof ColumnRef) && !(arg instanceof FunctionExpression))
                    throw ErrorFactory.create("500", "Only column names may be specified as inputs for server side formulas.", new Object[0]);
                sb.append(toSoqlExpression(arg));
            }
            return sb.append(")").toString();
        }
        throw ErrorFactory.create("500", "Unsupported expression for SOQL query: {0}", new Object[] { String.valueOf(item) });
    }

    /** The row limit of LIMIT or TOP, or -1. */
    private int getLimit()
    {
        // The value comes from getRowLimit: a literal LIMIT, otherwise a literal TOP, otherwise
        // -1.
        return this.query.getRowLimit();
    }

    private int getOffset()
    {
        Database offset = this.query.getOffset();
        // No offset, or an offset without a value, gives -1, which buildQuery leaves out.
        if (offset == null || offset.getValue() == null)
            return -1;
        return offset.getValue().getInt(-1);
    }

    /**
     * The FROM clause: the object, and for relationship queries its alias, which the columns of
     * the joined tables are qualified with (c.Account.Name).
     */
    private String buildFrom(String table) throws AuthException
    {
        if (this.resolver.getEntryCount() == 0)
            return table;
        // Uses the same main alias as QualifiedAliasResolver, so the FROM alias matches the column
        // qualifiers, as in "Contact c".
        String mainAlias = this.resolver.getEntries().get(0).main.getAlias();
        return StringUtil.isEmpty(mainAlias) ? table : table + " " + mainAlias;
    }

    /** The whole SOQL statement for the given object. */
    public String buildQuery(String table) throws AuthException
    {
        // Cached per table name, compared ignoring case. A different table rebuilds the statement
        // text from the clause strings, which are cached separately and reused.
        if (this.soql != null && StringUtil.equalsIgnoreCase(this.soqlTable, table))
            return this.soql;
        // All clauses are built before rows is checked, so anything they add to rows is seen by
        // the check below.
        String select = getSelectList();
        String where = getWhereClause();
        String groupBy = getGroupByClause();
        String having = getHavingClause();
        String orderBy = getOrderByClause();
        // join specs the resolver could not turn into relationships can only be run client side
        if (!this.reportErrors)
        {
            for (Object row : this.rows)
            {
                if (row instanceof JoinExpression)
                    throw new AuthException("500", "The join cannot be expressed as a SOQL relationship query: " + row);
            }
        }
        StringBuilder sb = new StringBuilder("SELECT ");
        // An empty select list still gives a valid statement by selecting Id.
        sb.append(StringUtil.isEmpty(select) ? "Id" : select);
        sb.append(" FROM ").append(buildFrom(table));
        // The WHERE builder's scope wins over the FilterScope property. NONE, in any case, leaves
        // USING SCOPE out.
        String scope = StringUtil.firstNonEmpty(getWhereBuilder().getFilterScope(), this.connection.getProperty("FilterScope"));
        if (!StringUtil.isEmpty(scope) && !StringUtil.equalsIgnoreCase(scope, "NONE"))
            sb.append(" USING SCOPE ").append(scope);
        if (!StringUtil.isEmpty(where))
            sb.append(" WHERE ").append(where);
        if (!StringUtil.isEmpty(groupBy))
            sb.append(" GROUP BY ").append(groupBy);
        if (!StringUtil.isEmpty(having))
            sb.append(" HAVING ").append(having);
        if (!StringUtil.isEmpty(orderBy))
            sb.append(" ORDER BY ").append(orderBy);
        // LIMIT 0 is written; only a negative value means no limit.
        if (getLimit() >= 0)
            sb.append(" LIMIT ").append(getLimit());
        // OFFSET 0 is left out because it skips nothing.
        if (getOffset() > 0)
            sb.append(" OFFSET ").append(getOffset());
        this.soql = sb.toString();
        this.soqlTable = table;
        return this.soql;
    }

    /** The value the WHERE clause gives the named column (name = value), or null. */
    public String getValue(String name) throws AuthException
    {
        return FieldUtils.getCriteriaValue(this.query.getWhere(), name);
    }

    public String getObjectName() throws AuthException
    {
        return QueryUtil.getTableName(this.query);
    }

    public String getSobjectName() throws AuthException
    {
        return BaseCommand.resolveObjectName(this.nameMapping, this.connection, getObjectName());
    }

    public String getFromAlias() throws AuthException
    {
        return QueryUtil.resolveParentTable(this.query.getTable()).getAlias();
    }

    public String getAlias() throws AuthException
    {
        String alias = getFromAlias();
        // Without a FROM alias the object name is used, e.g. "Account".
        return StringUtil.isEmpty(alias) ? getObjectName() : alias;
    }

    /** Positions of the select columns the SOQL returns: every column but the binary ones left out. */
    public ArrayList<Integer> getOrdinals() throws AuthException
    {
        // The select list is built first so the binary indexes are filled.
        getSelectList();
        ArrayList<Integer> ordinals = new ArrayList<Integer>();
        ArrayList<Integer> binary = getBinaryFields();
        // Positions listed in binary are skipped. For example, 4 columns with binary [2] give [0,
        // 1, 3].
        int count = getSelectBuilder().getColumns(this.query.getProjection()).size();
        for (int i = 0; i < count; i++)
        {
            if (!binary.contains(Integer.valueOf(i)))
                ordinals.add(Integer.valueOf(i));
        }
        return ordinals;
    }

    public ResultMetadata getResultMetadata() throws AuthException
    {
        return new ResultMetadata(getSelectList(), getAliasMap(), getBinaryFields(), getOrdinals());
    }

    public SourceMetadata getSourceMetadata() throws AuthException
    {
        return new SourceMetadata(getObjectName(), getSobjectName(), getAlias(), getJoinTableName(), getJoinTables());
    }

    public FilterInfo getFilterInfo() throws AuthException
    {
        String where = getWhereClause();
        // Java evaluates arguments left to right, so the filter scope is read after GROUP BY and
        // HAVING are built.
        return new FilterInfo(where, getGroupByClause(), getHavingClause(), getWhereBuilder().getFilterScope());
    }
}
