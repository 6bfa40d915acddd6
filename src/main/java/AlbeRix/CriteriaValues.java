package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/** Out-holder of a column name, or of the single value or the value list of a comparison. */
public class CriteriaValues
{
    private String name;
    private String value;
    /**
     * Created once and never replaced. getValues returns this same list, so its callers see what
     * addValue adds.
     */
    private final List<String> values = new ArrayList<String>();

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return this.value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public List<String> getValues()
    {
        return this.values;
    }

    public void addValue(String value)
    {
        this.values.add(value);
    }
}
