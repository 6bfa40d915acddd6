package AlbeRix;

/** Maps a select column to its SOQL name. */
public interface FieldResolver
{
    /**
     * Errors while mapping come out as AuthException.
     */
    ColumnSpec resolve(FieldExpression field) throws AuthException;
}
