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
        boolean joined = query.getJoins() != null && query.getJoins().size() > 0;
        this.aliases = joined ? new QualifiedAliasResolver(connection, nameMapping) : new AliasResolver(connection, nameMapping);
        this.resolver = new RelationshipResolver(connection, query, rows, QueryUtil.collectTables(query), nameMapping);
        this.formulaBuilder = new FormulaSqlBuilder(connection, new FormulaMapper(this.aliases), reportErrors, nameMapping);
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
            RelationshipResolver joins = (this.resolver.getEntryCount() > 0) ? this.resolver : null;
            this.whereBuilder = new SoqlWhereBuilder(this.connection, this.query, this.rows, joins, this.aliases, this.formulaBuilder, this.reportErrors, this.nameMapping);
        }
        return this.whereBuilder;
    }

    public String getSelectList() throws AuthException
    {
        return getSelectBuilder().buildFieldList();
    }

    public String getAliasMap() throws AuthException
    {
        return getSelectBuilder().buildAggregateList();
    }

    public ArrayList<Integer> getBinaryFields() throws AuthException
    {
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
        return getWhereBuilder().buildRelationshipWhere();
    }

    public String getFilter() throws AuthException
    {
        return getWhereClause();
    }

    /** HAVING text. */
    public String getHavingClause() throws AuthException
    {
        return getWhereBuilder().getWhereClause();
    }

    public String getGroupByClause() throws AuthException
    {
        throw new UnsupportedOperationException();
    }

    /** The whole SOQL statement for the given object. */
    public String buildQuery(String table) throws AuthException
    {
        throw new UnsupportedOperationException();
    }

    public String getValue(String name) throws AuthException
    {
        throw new UnsupportedOperationException();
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
        return StringUtil.isEmpty(alias) ? getObjectName() : alias;
    }

    public ArrayList<Integer> getOrdinals() throws AuthException
    {
        throw new UnsupportedOperationException();
    }

    public ResultMetadata getResultMetadata() throws AuthException
    {
        throw new UnsupportedOperationException();
    }

    public SourceMetadata getSourceMetadata() throws AuthException
    {
        throw new UnsupportedOperationException();
    }

    public FilterInfo getFilterInfo() throws AuthException
    {
        throw new UnsupportedOperationException();
    }
}
