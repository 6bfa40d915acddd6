/*
 * Holds one attribute name and its value for a script element; both are set in the constructor and
 * only read through getters.
 */
package AlbeRix;

/**
 * A name/value attribute of a script element.
 */
public class ScriptAttribute
{
    private String name;
    private String value;

    public ScriptAttribute(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
