package AlbeRix;

import java.sql.Types;

/**
 * 
 * 
 * This function returns the base of the natural logarithm (e) raised to the power 
 * specified by the value expression.
 * 
 *
 */

public class ExpFunction extends SqlFunction {
	
	public ExpFunction() {
		super("EXP", Types.DOUBLE, 1, 1);
	}
	
	/**
	 * Calculates e raised to the argument; a null argument gives null.
	 */
	@Override
	public Object evaluate(EvalContext ctx, Object[] args) throws Exception {
		checkArgCount(args);
		if(isNullArg(args[0])) {
			return null;
		}
		// Computes e to the power of the argument; 1.0f is the value passed to toNumber together
		// with the argument. For example, an argument of 1 gives about 2.718.
		return Math.pow(Math.E, helper.toNumber(args[0], 1.0f));
	}
	
}
