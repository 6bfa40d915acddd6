package AlbeRix;

/**
 * One command line option: a short and/or long name, an optional argument and a description.
 */
public class OptionEntry
{
    private String shortName;
    private String longName;
    private boolean argument;
    private String argName;
    private String description;

    public OptionEntry(String shortName, String longName, boolean argument, String argName, String description)
    {
        this.shortName = shortName;
        this.longName = longName;
        this.argument = argument;
        this.argName = argName;
        this.description = description;
    }

    /** The short name, or the long name when there is no short one. */
    public String getKey()
    {
        // When both names are null, the key is null.
        return shortName != null ? shortName : longName;
    }

    public String getShortName()
    {
        return shortName;
    }

    public String getLongName()
    {
        return longName;
    }

    public boolean hasLongName()
    {
        // An empty long name still counts as present, unlike an empty argName.
        return longName != null;
    }

    public boolean hasArgument()
    {
        return argument;
    }

    public boolean hasArgName()
    {
        // An empty argName counts the same as none.
        return argName != null && argName.length() > 0;
    }

    public String getArgName()
    {
        return argName;
    }

    public String getDescription()
    {
        return description;
    }
}
