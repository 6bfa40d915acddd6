package AlbeRix;

/** Maps the column operands of server-side formulas to SOQL names. */
public class FormulaMapper
{
    private final AliasResolver resolver;

    public FormulaMapper(AliasResolver resolver)
    {
        this.resolver = resolver;
    }

    public MappedName map(FieldExpression field) throws AuthException
    {
        // Resolution is left entirely to the resolver given at construction.
        return this.resolver.resolve(field);
    }
}
