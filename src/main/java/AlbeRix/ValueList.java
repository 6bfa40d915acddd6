/*
 * Holds the operands of an IN list and writes them back as SQL text.
 */
package AlbeRix;

/** The list operand of IN (a, b, c). */
public class ValueList extends Database
{
    private final Database[] values;

    public ValueList(Database[] values)
    {
        // null becomes an empty array; getValues returns this array itself.
        this.values = (values == null) ? new Database[0] : values;
    }

    public Database[] getValues()
    {
        return this.values;
    }

    @Override
    public String toString()
    {
        // ValueOperands NUMBER 1 and STRING a give (1, 'a'); no operands give ().
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < this.values.length; i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(this.values[i]);
        }
        return sb.append(")").toString();
    }
}
