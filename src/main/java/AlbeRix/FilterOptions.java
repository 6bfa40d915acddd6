package AlbeRix;

/** Flags of the criteria a comparison is built in. */
public class FilterOptions implements FieldExpressionCriteria
{
    private final String tableName;
    private final boolean useParen;
    private final boolean having;
    /**
     * Kept apart from orInClause: an OR can be present without IN subqueries being mixed in.
     */
    private final boolean hasOr;
    private final boolean orInClause;
    private final boolean inOnly;
    private final boolean skipLinkedDocument;
    private final boolean notIn;
    private final int subqueryCount;

    public FilterOptions(String tableName, boolean useParen, boolean having, boolean hasOr, boolean orInClause, boolean inOnly, boolean skipLinkedDocument)
    {
        // The seven-argument form means notIn false and no IN subqueries counted yet.
        this(tableName, useParen, having, hasOr, orInClause, inOnly, skipLinkedDocument, false, 0);
    }

    public FilterOptions(String tableName, boolean useParen, boolean having, boolean hasOr, boolean orInClause, boolean inOnly, boolean skipLinkedDocument, boolean notIn, int subqueryCount)
    {
        this.tableName = tableName;
        this.useParen = useParen;
        this.having = having;
        this.hasOr = hasOr;
        this.orInClause = orInClause;
        this.inOnly = inOnly;
        this.skipLinkedDocument = skipLinkedDocument;
        this.notIn = notIn;
        this.subqueryCount = subqueryCount;
    }

    /**
     * Only useParen changes; every other flag and the subquery count carry over.
     */
    public static FilterOptions withParen(FilterOptions o, boolean useParen)
    {
        return new FilterOptions(o.tableName, useParen, o.having, o.hasOr, o.orInClause, o.inOnly, o.skipLinkedDocument, o.notIn, o.subqueryCount);
    }

    /** Copy that carries the number of IN subqueries accepted so far. */
    public static FilterOptions withSubqueryCount(FilterOptions o, int count)
    {
        // Only the count changes; all flags carry over unchanged.
        return new FilterOptions(o.tableName, o.useParen, o.having, o.hasOr, o.orInClause, o.inOnly, o.skipLinkedDocument, o.notIn, count);
    }

    @Override
    public String getTableName()
    {
        return this.tableName;
    }

    public boolean isHaving()
    {
        return this.having;
    }

    /** IN subqueries mixed with OR: the comparison cannot be correlated with the others. */
    public boolean isUncorrelated()
    {
        // Reads the same flag as disallowsEmptyValue, so changing orInClause changes both answers.
        return this.orInClause;
    }

    public boolean isInOnly()
    {
        return this.inOnly;
    }

    /** An empty (placeholder) Id cannot stand in a criteria that mixes IN subqueries and OR. */
    @Override
    public boolean disallowsEmptyValue()
    {
        // Shares orInClause with isUncorrelated; keep the two in step if they are ever split.
        return this.orInClause;
    }

    /** ContentDocumentLink without a LinkedEntityId equality may be filtered on Ids only. */
    @Override
    public boolean requiresIdFields()
    {
        // Backed by skipLinkedDocument; the names differ but the value is the same.
        return this.skipLinkedDocument;
    }

    @Override
    public boolean isNotIn()
    {
        return this.notIn;
    }

    @Override
    public boolean hasOrOperator()
    {
        return this.hasOr;
    }

    @Override
    public int getSubqueryCount()
    {
        return this.subqueryCount;
    }
}
