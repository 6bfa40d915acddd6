package AlbeRix;

import java.sql.Types;

/**
 * <p/>
 * LDWEEK: last day of the week of the given date, optional second argument to specify weeks offset (e.g., -1 for last
 * week). Returns a date.
 * </p>
 */

public class LastDayOfWeekFunction extends SqlFunction
{
    public LastDayOfWeekFunction ()
    {
        // Takes one or two arguments and returns a DATE.
        super ("LDWEEK", Types.DATE, 1, 2);
    }

    @Override
    public Object evaluate (EvalContext context, Object[] args) throws Exception
    {
        checkArgCount (args);

        // Only the date portion is returned.
        DateParser argday = helper.toDate (args[0],
                        DateParser.now());
        // Moves forward to the end of the week, 6 - getDayOfWeek() days; if getDayOfWeek() is 0
        // for the first day of the week, 6 days are added.
        argday.addDays ((7 - (argday.getDayOfWeek() + 1)));

        if (args.length >= 2)
        {
            // Optional second argument for offset value, e.g., -1 for last week.
            argday.addDays ((7 * helper.toInt (args[1],
                            0)));
        }

        // A new DateParser from year, month and day drops any time of day.
        return (new DateParser (
            argday.getYear(),
            argday.getMonth(),
            argday.getDay()));
    }
}
