package AlbeRix;

/**
 * A query plan that resolves relationships (joins) through the resolver.
 */
public class RelationshipQueryPlan extends QueryPlan {
    public RelationshipQueryPlan(RelationshipResolver relationshipResolver, ConnectionConfig connection, QueryFilter statement, boolean resolveFilterExpression) {
        // The base plan keeps the connection and the statement.
        super(connection, statement);
    }
}
