package AlbeRix;

/** A select field as handed to the push-down planner. */
public class SelectField extends FieldExpression
{
    public SelectField(TableRef table, String name, String alias)
    {
        // Passes null for the second and last base-constructor arguments.
        super(table, null, name, alias, null);
    }
}
