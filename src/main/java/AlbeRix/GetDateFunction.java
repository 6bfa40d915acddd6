/*
 * A zero-argument function that returns DateParser.now(); the argument count is checked before the
 * time is read.
 */
package AlbeRix;

import java.sql.Types;

/** GETDATE: the current local date and time. */
public class GetDateFunction extends SqlFunction
{
    public GetDateFunction()
    {
        super("GETDATE", Types.TIMESTAMP, 0, 0);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception
    {
        checkArgCount(args);
        return DateParser.now();
    }
}
