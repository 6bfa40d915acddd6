/*
 * Rewrites a STDDEV function call, matched ignoring case, into STDEV with the same alias and
 * arguments.
 */
package AlbeRix;

final class StddevFormulaRewriter implements FormulaRewriter
{
	@Override
	public Database rewrite(FieldExpression fieldExpression) throws Exception
	{
		// Relies on matches having accepted the expression; the cast fails for anything but a
		// FunctionExpression.
		FunctionExpression functionExpression = (FunctionExpression) fieldExpression;
		ExpressionList parameters = new ExpressionList();
		// A null is placed before the original arguments, so STDDEV(x) becomes STDEV(null, x).
		parameters.add(null);
		for (Database param: functionExpression.getParameters())
			parameters.add(param);

		return new FunctionExpression("STDEV", functionExpression.getAlias(), parameters);
	}

	@Override
	public boolean matches(FieldExpression fieldExpression)
	{
		return (fieldExpression instanceof FunctionExpression) && (StringUtil.equalsIgnoreCase("STDDEV", fieldExpression.getName()));
	}
}
