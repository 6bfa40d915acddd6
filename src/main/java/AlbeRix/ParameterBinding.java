/*
 * Pairs a parameter name and a java.sql.Types code, both fixed at construction, with a value that
 * setValue may replace later.
 */
package AlbeRix;

/** A named statement parameter with its java.sql.Types type and value. */
public class ParameterBinding
{
    private final String name;
    private final int type;
    private Object value;

    public ParameterBinding(String name, int type, Object value)
    {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName()
    {
        return this.name;
    }

    public int getType()
    {
        return this.type;
    }

    public Object getValue()
    {
        return this.value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * Gives null for a null value rather than the text "null"; any other value is turned into text
     * by its own toString.
     */
    public String getStringValue()
    {
        return (this.value == null) ? null : this.value.toString();
    }
}
