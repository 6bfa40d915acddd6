/*
 * Implements MAKEDATE(year, dayOfYear), returning that day of the year as a date. It returns null
 * for a null argument, a year outside 0..9999, a day below 1, or a day past 9999-12-31.
 */
package AlbeRix;

import java.sql.Types;

public class MakeDateFunction extends SqlFunction
{
    public MakeDateFunction()
    {
        super("MAKEDATE", Types.DATE, 2, 2);
    }
    
    @Override
    public Object evaluate(EvalContext context, Object[] data) throws Exception
    {
        checkArgCount(data);
        if (isNullArg(data[0]) || isNullArg(data[1]))
            return null;
        
        int year = StringUtil.toInt(data[0] + "", -1);
        int dayOfYear = StringUtil.toInt(data[1] + "", -1);
        if (dayOfYear < 1 || year < 0 || year > 9999)
            return null;
        // Two-digit years get a century: 0..69 become 2000..2069 and 70..99 become 1970..1999, so
        // 5 becomes 2005 and 70 becomes 1970.
        if (year < 70)
            year += 2000;
        if (year >= 70 && year <= 99)
            year += 1900;
        
        // Check the valid range of the date
        DateParser maxDate = new DateParser(9999, 12, 31);
        DateParser firstDate = new DateParser(year, 1, 1);
        if (dayOfYear-1 > maxDate.diffDays(firstDate,0))
            return null;

        firstDate.addDays(dayOfYear-1);
        return firstDate;
    }
}
