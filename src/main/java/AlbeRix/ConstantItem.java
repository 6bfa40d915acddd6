package AlbeRix;

/** A constant select item, e.g. SELECT 1 or a literal in a SET list. */
public class ConstantItem extends FieldExpression
{
    public ConstantItem(ValueOperand operand)
    {
        // The operand's text becomes the item's expression text; a null operand gives null text.
        super(null, null, (operand == null) ? null : String.valueOf(operand), null, operand);
    }

    public ConstantItem(ValueOperand operand, String alias)
    {
        super(null, null, (operand == null) ? null : String.valueOf(operand), alias, operand);
    }
}
