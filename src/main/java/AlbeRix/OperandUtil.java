package AlbeRix;

/** Tests on operands of the SQL tree. */
public class OperandUtil
{
    public static boolean isValueOperand(Database operand)
    {
        // False for a null operand, since instanceof never matches null.
        return operand instanceof ValueOperand;
    }
}
