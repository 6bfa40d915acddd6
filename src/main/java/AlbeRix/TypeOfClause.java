/*
 * Collects the fields of a TYPEOF clause into WHEN branches keyed by object type plus an ELSE
 * list, and prints them back as SOQL text with the branches in the order first added.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;

/** TYPEOF field WHEN type THEN fields ... [ELSE fields] END of a SOQL select list. */
public class TypeOfClause
{
    private final String objectName;
    private final Hashtable<String, ArrayList<TypeOfField>> whenMap = new Hashtable<String, ArrayList<TypeOfField>>();
    /**
     * The table's iteration order is unspecified, so this list records the order in which each
     * branch type first appeared.
     */
    private final ArrayList<String> whenOrder = new ArrayList<String>();
    private final ArrayList<TypeOfField> elseFields = new ArrayList<TypeOfField>();

    /** The polymorphic field the clause is applied to, e.g. Owner. */
    public TypeOfClause(String objectName)
    {
        this.objectName = objectName;
    }

    public String getObjectName()
    {
        return this.objectName;
    }

    /** Fields of the WHEN branches by branch type. */
    public Hashtable getWhenMap()
    {
        // Returns the live table; entries put straight into it skip the branch order and are not
        // printed by toString.
        return this.whenMap;
    }

    public ArrayList<TypeOfField> getElseFields()
    {
        return this.elseFields;
    }

    public void addWhen(TypeOfField field)
    {
        // Hashtable rejects a null key, so a field with no branch type throws here.
        String type = field.getObjectName();
        ArrayList<TypeOfField> fields = this.whenMap.get(type);
        if (fields == null)
        {
            fields = new ArrayList<TypeOfField>();
            this.whenMap.put(type, fields);
            this.whenOrder.add(type);
        }
        fields.add(field);
    }

    public void addElse(TypeOfField field)
    {
        this.elseFields.add(field);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("TYPEOF ").append(this.objectName);
        for (String type : this.whenOrder)
        {
            sb.append(" WHEN ").append(type).append(" THEN ");
            appendFields(sb, this.whenMap.get(type));
        }
        if (this.elseFields.size() > 0)
        {
            sb.append(" ELSE ");
            appendFields(sb, this.elseFields);
        }
        // For Owner with User fields Name, Email and an ELSE field Name this gives TYPEOF Owner
        // WHEN User THEN Name, Email ELSE Name END.
        return sb.append(" END").toString();
    }

    private static void appendFields(StringBuilder sb, ArrayList<TypeOfField> fields)
    {
        for (int i = 0; i < fields.size(); i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(fields.get(i));
        }
    }
}
