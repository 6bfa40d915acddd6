/*
 * A query validator that resolves object names in nodes that have an object reference or a
 * subquery. A NameResolver is given the shared error list and the metadata for each node.
 */
package AlbeRix;

import java.util.List;

final class ObjectNameResolver extends QueryNodeValidator
{
    public ObjectNameResolver(final MetaDataProvider metaData, final List<Exception> errors) {
        super(ValidatorKind.ResolveObjectNames, metaData, errors);
    }
    
    @Override
    protected boolean accepts(final Criteria node) {
        return this.hasObjectReference(node) || this.hasSubquery(node);
    }
    
    @Override
    protected void apply(final Criteria node) {
        final NameResolver resolver = new NameResolver(null, this.errors);
        resolver.resolve(node, this.metaData);
    }
}
