package AlbeRix;

/** SOQL name of a select column and the alias it is returned under. */
public class ColumnSpec
{
    public String column;
    public String alias;

    /**
     * Both values are stored as given, without checks.
     */
    public ColumnSpec(String column, String alias)
    {
        this.column = column;
        this.alias = alias;
    }
}
