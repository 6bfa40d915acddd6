/*
 * Represents an ALTER TABLE on one table and prints it back as SQL: the table, then the
 * alteration's action text, then its column definitions.
 */
package AlbeRix;

/** ALTER TABLE. */
public class AlterTableStatement extends TableCommand
{
    private final Alteration alteration;

    public AlterTableStatement(TableRef table, Alteration alteration)
    {
        super(table);
        this.alteration = alteration;
    }

    public Alteration getAlteration()
    {
        return this.alteration;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("ALTER TABLE ").append(getTable());
        // With no alteration, only ALTER TABLE and the table are printed. An empty column list
        // adds no trailing space.
        if (this.alteration != null)
        {
            sb.append(" ").append(this.alteration.getInfo());
            if (this.alteration.getColumnDefinitions().size() > 0)
                appendList(sb.append(" "), this.alteration.getColumnDefinitions());
        }
        return sb.toString();
    }
}
