/*
 * Single-method visitor applied to a Criteria expression together with a metadata provider.
 */
package AlbeRix;

public interface QueryVisitor
{	
	public void visit(Criteria exp,MetaDataProvider provider) throws Exception;
}
