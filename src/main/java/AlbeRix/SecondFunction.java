/*
 * Implements the SQL SECOND function over exactly one argument: it converts the value with a new
 * DateParser and returns getSecond of the result as INTEGER, or null for a null argument.
 */
package AlbeRix;

import java.sql.Types;

public class SecondFunction extends SqlFunction {
   public SecondFunction() {
      super("SECOND", Types.INTEGER, 1, 1);
   }

   @Override
   public Object evaluate(EvalContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      return this.isNullArg(args[0]) ? null : helper.toDate(args[0], new DateParser()).getSecond();
   }
}
