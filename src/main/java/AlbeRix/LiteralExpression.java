package AlbeRix;

/** A literal select item written as text (not pushed to the server). */
public class LiteralExpression extends FieldExpression
{
    public LiteralExpression(String text, String alias)
    {
        super(null, null, text, alias, null);
    }
}
