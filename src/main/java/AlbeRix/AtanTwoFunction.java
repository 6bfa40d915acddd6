/*
 * Declares the ATAN2 SQL function with a DOUBLE result and hands each evaluation, unchanged, to
 * one evaluator kept per instance.
 */
package AlbeRix;

import java.sql.Types;

public class AtanTwoFunction extends SqlFunction {

    private AtanTwoEvaluator delegate = new AtanTwoEvaluator();

    public AtanTwoFunction() {
        super("ATAN2", Types.DOUBLE, 2, 2);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        return delegate.evaluate(context, args);
    }
}
