/*
 * Implements REPLICATE, which repeats a string a given number of times: "ab" with 3 gives
 * "ababab".
 */
package AlbeRix;

import java.sql.Types;

public class ReplicateFunction extends SqlFunction
{
    public ReplicateFunction()
    {
        super("REPLICATE", Types.VARCHAR, 2, 2);
    }

    @Override
    public Object evaluate(EvalContext ctx, Object[] args) throws Exception
    {
        checkArgCount(args);
        // A null string gives an empty result, and this is checked before the count. A count below
        // 1, including one that cannot be read and so defaults to 0, gives null.
        if (isNullArg(args[0]))
            return "";

        int count = helper.asInt(args[1], 0);
        if (count < 1)
            return null;

        StringBuffer output = new StringBuffer();
        String data = helper.asString(args[0], (String)null);
        while (count > 0)
        {
            output.append(data);
            count--;
        }
        return output.toString();
    }
}
