package AlbeRix;

/** A typed literal value of the SQL tree: its kind and its text. */
public class Value
{
    private final ValueType type;
    private final String text;

    public Value(ValueType type, String text)
    {
        this.type = (type == null) ? ValueType.NULL : type;
        this.text = text;
    }

    public ValueType getType()
    {
        return this.type;
    }

    public String asString()
    {
        return this.text;
    }
}
