/*
 * TOSTRING SQL function taking exactly one argument and returning it as a VARCHAR via the helper,
 * with an empty string as the fallback.
 */
package AlbeRix;

import java.sql.Types;

public class ToStringFunction extends SqlFunction
{
	public ToStringFunction()
	{
		super("TOSTRING",Types.VARCHAR,1,1);
	}
	
   @Override
   public Object evaluate(EvalContext context, Object[] args)
			throws Exception
	{		
		checkArgCount(args);
		if (args != null && args.length > 0) return helper.asString(args[0], "");

		return "";
	}

}
