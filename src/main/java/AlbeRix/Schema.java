package AlbeRix;

/** A select field as handed to the push-down planner. */
public class Schema extends FieldExpression
{
    public Schema(TableRef table, String name, String alias)
    {
        super(table, null, name, alias, null);
    }
}
