package AlbeRix;

/** A literal select item written as text (not pushed to the server). */
public class LiteralExpression extends FieldExpression
{
}
