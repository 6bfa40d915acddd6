package AlbeRix;

/**
 * A statement parameter, ? or @name. Until it is bound its value is the text "@name" (for ?, "@" and
 * its 1-based position), so code that looks parameters up by that text still finds them.
 */
public class ParameterOperand extends ValueOperand
{
    private final String name;
    private final int position;
    private Value bound;

    /** name is given without the @; position is the 1-based number of a ? mark, 0 for a named one. */
    public ParameterOperand(String name, int position)
    {
        // The base class gets a null value, but getValue below answers for this class.
        super(Value.nullValue());
        // A ? mark has no name, so its position serves as one: the third ? reads as "@3".
        this.name = (name == null) ? String.valueOf(position) : name;
        this.position = position;
    }

    public String getName()
    {
        return this.name;
    }

    public int getPosition()
    {
        return this.position;
    }

    public boolean isPositional()
    {
        return this.position > 0;
    }

    public void bind(Value value)
    {
        // Binding null stores an explicit NULL value, and the parameter then counts as bound.
        this.bound = (value == null) ? Value.nullValue() : value;
    }

    @Override
    public Value getValue()
    {
        return (this.bound != null) ? this.bound : new Value(ValueType.STRING, "@" + this.name);
    }

    @Override
    public boolean isNull()
    {
        // An unbound parameter is not null: it still reads as the text "@name".
        return this.bound != null && this.bound.getType() == ValueType.NULL;
    }

    @Override
    public String getLiteral()
    {
        return getValue().asString();
    }

    @Override
    public String toString()
    {
        // Prints the parameter as written in the statement, never its value.
        return isPositional() ? "?" : "@" + this.name;
    }
}
