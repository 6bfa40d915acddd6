package AlbeRix;

/**
 * A named value handed to an EntryVisitor.
 */
class Entry
{
    public String name;
    public Object value;

    public Entry(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }
}
