package AlbeRix;

/**
 * A query plan that resolves relationships (joins) through the resolver.
 */
public class RelationshipQueryPlan extends QueryPlan {
    protected final RelationshipResolver relationshipResolver;
    protected final boolean resolveFilterExpression;

    public RelationshipQueryPlan(RelationshipResolver relationshipResolver, ConnectionConfig connection, QueryFilter statement, boolean resolveFilterExpression) {
        super(connection, statement);
        this.relationshipResolver = relationshipResolver;
        this.resolveFilterExpression = resolveFilterExpression;
    }
}
