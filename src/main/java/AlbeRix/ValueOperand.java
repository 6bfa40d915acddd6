package AlbeRix;

/** A literal operand of an expression: a typed Value. */
public class ValueOperand extends Database
{
    private final Value value;

    public ValueOperand(Value value)
    {
        // A null value becomes a NULL Value, so value is never null.
        this.value = (value == null) ? Value.nullValue() : value;
    }

    /** The value retyped to type (kept as is when type is null). */
    public ValueOperand(ValueType type, Value value)
    {
        // A null type keeps the value as it is. A null value still becomes NULL through the first
        // constructor.
        this((value == null || type == null) ? value : value.withType(type));
    }

    public ValueOperand(ValueType type, String text)
    {
        this(new Value(type, text));
    }

    @Override
    public Value getValue()
    {
        return this.value;
    }

    public boolean isNull()
    {
        return this.value.getType() == ValueType.NULL;
    }

    /** The literal text of the value (unquoted). */
    public String getLiteral()
    {
        return this.value.asString();
    }

    @Override
    public boolean isLiteral()
    {
        return true;
    }

    @Override
    public boolean canEvaluate()
    {
        return true;
    }

    /** SQL form: NULL, a number or boolean as is, other values quoted. */
    @Override
    public String toString()
    {
        if (isNull())
            return "NULL";
        String text = this.value.asString();
        ValueType type = this.value.getType();
        // Number and boolean text is written without checks or quotes.
        if (type == ValueType.NUMBER || type == ValueType.BOOLEAN)
            return text;
        // Single quotes are doubled: it's gives 'it''s'. A non-NULL value without text prints as
        // 'null'.
        return "'" + String.valueOf(text).replace("'", "''") + "'";
    }
}
