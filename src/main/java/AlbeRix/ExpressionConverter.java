package AlbeRix;

/** Base of passes that convert select formulas and condition operands. */
public abstract class ExpressionConverter
{
    /**
     * The target starts as COLUMNS and the schema context as null until a subclass sets them.
     */
    protected ConversionTarget conversionTarget = ConversionTarget.COLUMNS;
    protected SchemaContext schemaContext;

    /** A formula that no rule of the subclass converts stays as it is. */
    protected FieldExpression convertFormula(FieldExpression formula) throws Exception
    {
        return formula;
    }

    /** A condition that no rule of the subclass converts stays as it is. */
    protected Expression convertOperands(Expression operand) throws Exception
    {
        return operand;
    }
}
