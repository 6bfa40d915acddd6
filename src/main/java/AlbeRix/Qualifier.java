package AlbeRix;

/** The table qualifier written before a column name, as in t.col. */
public class Qualifier
{
    private final String text;

    /**
     * text is kept as given and may be null.
     */
    public Qualifier(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return this.text;
    }

    @Override
    public String toString()
    {
        return this.text;
    }
}
