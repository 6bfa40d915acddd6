/*
 * Represents DROP TABLE of one table, rendered as SQL text by toString.
 */
package AlbeRix;

/** DROP TABLE. */
public class DropTableStatement extends TableCommand
{
    public DropTableStatement(TableRef table)
    {
        super(table);
    }

    @Override
    public String toString()
    {
        return "DROP TABLE " + getTable();
    }
}
