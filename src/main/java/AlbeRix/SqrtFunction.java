/*
 * SQL SQRT of one argument, returning a double. A null argument gives null, and negative input's
 * NaN result goes through nanToNull.
 */
package AlbeRix;

import java.sql.Types;

public class SqrtFunction extends SqlFunction {
	public SqrtFunction(){
		super("SQRT", Types.DOUBLE, 1, 1);
	}
	
	@Override
	public Object evaluate(EvalContext caller, Object[] args) throws Exception {
    	checkArgCount(args);
    	if (isNullArg(args[0])) 
    		return null;

    	return nanToNull(Math.sqrt(helper.toDouble(args[0], 0.0)));
	}
}
