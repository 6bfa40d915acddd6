/*
 * Holds a dotted SOQL name as an array of segments copied from the given list, together with an
 * optional alias. path is the same array as parts. toString joins the segments with dots and
 * appends the alias after a space, so [a, Owner, Name] with alias n gives "a.Owner.Name n".
 */
package AlbeRix;

import java.util.List;

/** A dotted SOQL name such as a.Owner.Name, with its alias. */
public class FieldPath
{
    public final String[] parts;
    public final String[] path;
    public String alias;
    public boolean quoted;

    public FieldPath(List<String> parts, String alias)
    {
        this.parts = parts.toArray(new String[parts.size()]);
        this.path = this.parts;
        this.alias = alias;
    }

    public String lastPart()
    {
        // Needs at least one part, because an empty array has no last index.
        return this.parts[this.parts.length - 1];
    }

    public String getFieldName()
    {
        return lastPart();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.parts.length; i++)
        {
            if (i > 0)
                sb.append('.');
            sb.append(this.parts[i]);
        }
        if (this.alias != null)
            sb.append(' ').append(this.alias);
        return sb.toString();
    }
}
