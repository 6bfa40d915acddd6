/*
 * Picks a query plan: a RelationshipQueryPlan when a resolver is given and has at least one entry,
 * otherwise a plain QueryPlan built from only the connection and statement, ignoring the resolver
 * and the flag.
 */
package AlbeRix;

public class RowSourceFactory {

    public static QueryPlan createQueryPlan(RelationshipResolver relationshipResolver, ConnectionConfig connection, QueryFilter statement, boolean resolveFilterExpression) throws AuthException {
        QueryPlan result = null;
        if (relationshipResolver != null
                && relationshipResolver.getEntryCount() > 0) {
            result = new RelationshipQueryPlan(relationshipResolver, connection, statement, resolveFilterExpression);
        } else {
            result = new QueryPlan(connection, statement);
        }
        return result;
    }
}
