package AlbeRix;

/**
 * ATAN2 scalar function taking exactly two arguments; evaluation is handed to AtanTwoEvaluator.
 */
public class AtanTwoFunction extends SqlFunction {

    private AtanTwoEvaluator delegate = new AtanTwoEvaluator();

    public AtanTwoFunction() {
        super("ATAN2", 8, 2, 2);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        return delegate.evaluate(context, args);
    }
}
