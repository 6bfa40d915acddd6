package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/** The tables of a statement, for resolving column qualifiers. */
public class SchemaContext
{
    private final List<TableRef> tables = new ArrayList<TableRef>();

    /** A null qualifier gives the first table; otherwise the table with that alias or name. */
    public TableRef resolveTable(String qualifier)
    {
        for (TableRef table : this.tables)
        {
            // With a null qualifier the loop returns on its first pass, so the first table in list
            // order wins; an empty list gives null for any qualifier.
            if (qualifier == null)
                return table;
            // The alias and the name both match ignoring case, and the first table that matches
            // either one wins.
            if (qualifier.equalsIgnoreCase(table.getAlias()) || qualifier.equalsIgnoreCase(table.getName()))
                return table;
        }
        return null;
    }
}
