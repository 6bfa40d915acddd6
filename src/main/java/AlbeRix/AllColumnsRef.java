package AlbeRix;

/** The * or t.* select item. */
public class AllColumnsRef extends ColumnRef
{
    public AllColumnsRef()
    {
        // Unqualified form; the other constructor gives table.*.
        super("*");
    }

    public AllColumnsRef(TableRef table)
    {
        super(table, "*");
    }
}
