package AlbeRix;

/** What an ALTER TABLE does: the action keyword (ADD, DROP, ALTER COLUMN, RENAME) and a new name. */
public class AlterTableInfo
{
    private final String action;
    private final String newName;

    public AlterTableInfo(String action, String newName)
    {
        this.action = action;
        this.newName = newName;
    }

    public String getAction()
    {
        return this.action;
    }

    @Override
    public String toString()
    {
        // Without a new name only the action prints, e.g. "DROP"; with one, e.g. "RENAME NewName".
        return (this.newName == null) ? this.action : this.action + " " + this.newName;
    }
}
