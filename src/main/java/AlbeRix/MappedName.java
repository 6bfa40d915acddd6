package AlbeRix;

/** SOQL name a column or formula operand maps to. */
public class MappedName
{
    /**
     * Public and not final: callers may replace the mapped name.
     */
    public String name;

    public MappedName(String name)
    {
        this.name = name;
    }
}
