/*
 * Declares the DAYOFMONTH SQL function with an INTEGER result and passes each evaluation,
 * unchanged, to one evaluator kept per instance.
 */
package AlbeRix;

import java.sql.Types;

public class DayOfMonthFunction extends SqlFunction {

    private DayOfMonthEvaluator implementation = new DayOfMonthEvaluator();

    public DayOfMonthFunction() {
        super("DAYOFMONTH", Types.INTEGER, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        return implementation.evaluate(context, args);
    }
}
