/*
 * Implements the SQL LOG10 function over exactly one argument, returning a DOUBLE; a null argument
 * yields null, and the result, NaN for a negative input, goes through nanToNull.
 */
package AlbeRix;

import java.sql.Types;

public class Log10Function extends SqlFunction {
   public Log10Function() {
      super("LOG10", Types.DOUBLE, 1, 1);
   }

   @Override
   public Object evaluate(EvalContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      return this.isNullArg(args[0]) ? null : this.nanToNull(Math.log10(helper.toDouble(args[0], 1.0)));
   }
}
