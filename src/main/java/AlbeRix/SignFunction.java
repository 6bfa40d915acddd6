/*
 * SQL SIGN over exactly one argument. A null argument stays null; otherwise the value converted to
 * double yields -1, 0 or 1 as an Integer.
 */
package AlbeRix;

import java.sql.Types;

/**
 * SIGN numeric function.
 */
public class SignFunction extends SqlFunction {

	public SignFunction() {
		super("SIGN", Types.INTEGER, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext ec, Object[] args) throws Exception {
		checkArgCount(args);
		
		if (isNullArg(args[0])) {
			return null;
		}
		
		double dv = helper.toDouble(args[0], 1d);
		if (dv == 0) {
			return Integer.valueOf(0);
		}
		if (dv < 0) {
			return Integer.valueOf(-1);
		}
		
		return Integer.valueOf(1);
	}

}
