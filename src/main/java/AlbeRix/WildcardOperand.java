package AlbeRix;

/** The * operand, as in COUNT(*). */
public class WildcardOperand extends Database
{
    @Override
    public String toString()
    {
        // Rendered as a bare *, as it appears in COUNT(*).
        return "*";
    }
}
