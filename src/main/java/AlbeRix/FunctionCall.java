/*
 * A parsed select-list function: a name, field arguments and an optional alias. Aggregate and
 * COUNT() checks compare the name case-insensitively. resolveType maps the call to a SOQL type,
 * using the describe cache only when it has to look up the first argument's field. toString writes
 * the call back out in SOQL form.
 */
package AlbeRix;

import java.util.HashMap;
import java.util.List;

/** A function of a SOQL select list, e.g. COUNT(Id) or FIELDS(ALL). */
public class FunctionCall
{
    /**
     * isAggregate matches names against this list ignoring case.
     */
    private static final String[] AGGREGATES = { "AVG", "COUNT", "COUNT_DISTINCT", "MAX", "MIN", "SUM" };

    public final String name;
    public final FieldPath[] args;
    public final String alias;

    public FunctionCall(String name, List<FieldPath> args, String alias)
    {
        this.name = name;
        // The list is copied into an array, so later changes to the list are not seen.
        this.args = args.toArray(new FieldPath[args.size()]);
        this.alias = alias;
    }

    public boolean isAggregate()
    {
        for (String aggregate : AGGREGATES)
        {
            if (aggregate.equalsIgnoreCase(this.name))
                return true;
        }
        return false;
    }

    /** COUNT() without arguments: the query returns only the row count. */
    public boolean isCount()
    {
        // COUNT(Id) is an aggregate but not a bare count.
        return "COUNT".equalsIgnoreCase(this.name) && this.args.length == 0;
    }

    public boolean isFieldsFunction()
    {
        return "FIELDS".equalsIgnoreCase(this.name);
    }

    /** SOQL type of the result: counts and date parts are int, AVG is double, others take the field's type. */
    public String resolveType(SelectQuery query, HashMap<String, SObjectDescribe> describeCache) throws Exception
    {
        String upper = this.name.toUpperCase();
        // CALENDAR_YEAR and COUNT_DISTINCT both give "int"; these prefix checks run before AVG and
        // before any argument is looked at.
        if (upper.startsWith("COUNT") || upper.startsWith("CALENDAR_") || upper.startsWith("DAY_IN_")
            || upper.startsWith("FISCAL_") || upper.startsWith("WEEK_IN_") || upper.equals("HOUR_IN_DAY"))
            return "int";
        if (upper.equals("AVG"))
            return "double";
        // Any other function without arguments, such as a bare FIELDS(), is treated as "string".
        if (this.args.length == 0)
            return "string";
        // Only the first argument counts: for MAX(CreatedDate) the field is resolved on its
        // object, looked up by its last path part in lower case, and its metadata type is mapped
        // to SOQL.
        SObjectDescribe describe = query.resolveField(this.args[0], describeCache, null);
        FieldDescribe field = describe.fields.get(this.args[0].lastPart().toLowerCase());
        return TypeMapper.toSoqlType(field.metadata.getType());
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(this.name).append('(');
        for (int i = 0; i < this.args.length; i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(this.args[i]);
        }
        sb.append(')');
        // The alias follows after a single space, with no AS, so COUNT(Id) cnt prints as
        // "COUNT(Id) cnt".
        if (this.alias != null)
            sb.append(' ').append(this.alias);
        return sb.toString();
    }
}
