/*
 * Defines the SQL function PI with a DOUBLE result; after checking the argument count it returns
 * Math.PI.
 */
package AlbeRix;

import java.sql.Types;

public class PiFunction extends SqlFunction {

	public PiFunction () {
		super("PI", Types.DOUBLE, 0, 0);
	}
	
	/**
	* @return PI value
	*/
	@Override
	public Object evaluate(EvalContext context, Object[] args) throws Exception {
		checkArgCount(args);
		return Math.PI;
	}
    
    

}
