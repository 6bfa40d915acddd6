/*
 * Implements DAYOFYEAR, which returns as an integer the day of the year of the date converted from
 * its first argument, or null when that argument is null.
 */
package AlbeRix;

import java.sql.Types;

public class DayOfYearFunction extends SqlFunction
{
	public DayOfYearFunction()
	{
		super("DAYOFYEAR", Types.INTEGER, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext context, Object[] args) throws Exception
	{
		checkArgCount(args);
		if (isNullArg(args[0]))
			return null;
		return helper.toDate(args[0], new DateParser()).getDayOfYear();
	}
}
