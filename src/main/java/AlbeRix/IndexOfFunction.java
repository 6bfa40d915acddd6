/*
 * Implements INDEXOF with two or three arguments: the zero-based position of the second string in
 * the first, ignoring case, searched from an optional start. It returns null when either string
 * argument is null.
 */
package AlbeRix;

import java.sql.Types;

public class IndexOfFunction extends SqlFunction
{
    public IndexOfFunction()
    {
        super("INDEXOF", Types.INTEGER, 2, 3);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] data) throws Exception
    {
        checkArgCount(data);
        if (isNullArg(data[0]) || isNullArg(data[1]))
            return null;

        String value = helper.toText(data[0], (String) null);
        String find = helper.toText(data[1], (String) null);
        int startPos = 0;
        if (data.length > 2)
        {
            startPos = StringUtil.toInt(helper.toText(data[2], (String) null), 0);
            // Clamps the start into 0..length-1, so a start of 10 in "abc" becomes 2. A negative
            // start, or an empty value where length-1 is -1, becomes 0.
            startPos = Math.min(startPos, value.length() - 1);
            startPos = Math.max(startPos, 0);
        }

        return indexOfIgnoreCase(value, find, startPos);
    }

    static int indexOfIgnoreCase(String value, String find, int startPos)
    {
        if (value == null || find == null)
            return -1;

        // Both the lower-cased and upper-cased forms are searched and the smaller hit is kept. The
        // result is -1 only when both searches miss.
        int pos1 = value.toLowerCase().indexOf(find.toLowerCase(), startPos);
        int pos2 = value.toUpperCase().indexOf(find.toUpperCase(), startPos);
        if (pos1 == -1)
            return pos2;
        if (pos2 == -1)
            return pos1;

        return Math.min(pos1, pos2);
    }
}
