package AlbeRix;

/** Rewrites one kind of select formula. */
public interface FormulaRewriter
{
    Database rewrite(FieldExpression fieldExpression) throws Exception;

    /**
     * Tells whether this rewriter handles the expression's kind of formula.
     */
    boolean matches(FieldExpression fieldExpression);
}
