package AlbeRix;

/**
 * Lists the select items that stand for all columns of a statement's table.
 */
public interface FieldListSource {
    /**
     * Metadata of the columns comes from the given provider.
     */
    ExpressionList<FieldExpression> listFields(MetaDataProvider metaDataProvider, QueryNode statement) throws Exception;
}
