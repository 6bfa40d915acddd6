/*
 * A query validator that runs a FormulaAliasChecker over query definitions that have at least one
 * field. Any exception the check throws is added to the shared error list instead of propagating.
 */
package AlbeRix;

import java.util.List;

final class FormulaAliasValidator extends QueryNodeValidator {
    public FormulaAliasValidator(final MetaDataProvider metaData, final List<Exception> errors) {
        super(ValidatorKind.FormulaAlias, metaData, errors);
    }

    @Override
    protected boolean accepts(final Criteria node) {
        // Nodes of other types and queries with no fields are skipped.
        if (!(node instanceof QueryDefinition)) {
            return false;
        }
        return node.getFields().size() != 0;
    }

    @Override
    protected void apply(final Criteria node) {
        try {
            new FormulaAliasChecker().check(new SessionHolder(node));
        }
        catch (Exception ex) {
            this.errors.add(ex);
        }
    }
}
