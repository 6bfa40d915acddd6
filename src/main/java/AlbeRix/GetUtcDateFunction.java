package AlbeRix;

import java.sql.Types;

/**
 * This class implements the utc get date sql function
 */

public class GetUtcDateFunction extends SqlFunction
{
    /**
     * Constructs a new GetUtcDateFunction.
     */
    public GetUtcDateFunction()
    {
        // Returns a TIMESTAMP; zero or one argument, as enforced by checkArgCount.
        super("GETUTCDATE", Types.TIMESTAMP, 0, 1);
    }

    /**
     * Evaluates the GETUTCDATE function.
     */
    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception
    {
        checkArgCount(args);

        // With no argument the current date from GetDateFunction is returned.
        if (args == null || args.length <= 0)
        {
            GetDateFunction gd = new GetDateFunction();
            return gd.evaluate(context, args);
        }
        
        // get our arg
        Object arg = args[0];

        // make a datetime
        DateParser dp = null;
        if (arg instanceof String)
        {
            try {
                // An unparseable string leaves dp null, so the function returns null instead of
                // throwing.
                dp = DateParser.fromString((String)arg);
            }
            catch (Exception ex) {}
        }
        else if (arg instanceof DateParser)
            dp = (DateParser)arg;

        // return our date
        if (dp != null)
            return dp.toUtc();

        return null;
    }
}
