/*
 * Returns the day of the month of its single argument as an Integer, after SqlFunction.helper
 * converts the argument to a DateParser; a null conversion gives null.
 */
package AlbeRix;

/** DAYOFMONTH of one date argument; null gives null. */
public class DayOfMonthEvaluator
{
    public Object evaluate(EvalContext context, Object[] args) throws Exception
    {
        if (args == null || args.length != 1)
            throw ErrorFactory.error("Function", ErrorFactory.format("You must set one parameter."), new Object[0]);
        DateParser date = SqlFunction.helper.toDate(args[0], null);
        return (date == null) ? null : Integer.valueOf(date.getDay());
    }
}
