/*
 * Walks a criteria tree recursively through composite nodes. For each select node that has a
 * source and an empty column list, it rewrites the source, replacing column references that match
 * a field-list alias with the aliased item. It passes that result with the current select list to
 * ExpressionUtil.replace, stores the outcome as the select list, and clears the filter. After its
 * own pass, whether that pass succeeded or failed, it hands the session to the next rewriter when
 * there is one.
 */
package AlbeRix;

/**
 * Rewrites SELECT statements that have a source but no explicit columns.
 */
final class SelectRewriter extends RewriterBase
{
    public SelectRewriter(RewriterBase next)
    {
        super(next);
    }
    
    @Override
    public SessionHolder rewrite(SessionHolder session) 
    {
        try
        {
            // A failure is logged at level 2 and swallowed, so when the right side of a composite
            // fails after the left side was already rewritten, that partly rewritten tree goes on
            // to the next rewriter.
            rewriteNode(session.getCriteria());
        }
        catch (Exception ex)
        {
            // If anything fails during rewriting, report it and go on with the query unchanged
            if (logger != null)
                logger.log(2, ruleName, StringUtil.describe(ex));
        }

        if (next != null)
            return next.rewrite(session);
        
        return session;
    }
    
    private void rewriteNode(Criteria criteria) throws Exception
    {
        if (criteria instanceof CompositeCriteria)
        {
        	// Both sides are visited before this node's own check, so a composite that is also a
        	// SelectCriteria is still rewritten itself.
        	rewriteNode(((CompositeCriteria)criteria).getLeft());
        	rewriteNode(((CompositeCriteria)criteria).getRight());
        }

        if (criteria instanceof SelectCriteria)
        {
            // We only rewrite select statements without explicit columns
            SelectCriteria sc = (SelectCriteria)criteria;
            if (sc.getSource() == null || sc.getColumns().size() > 0)
                return;

            // Replace references to the aliases of the field list with the aliased items
            sc.setSelectList((Expression)ExpressionUtil.replace(sc.getSelectList(),
                ExpressionUtil.rewrite(sc.getSource(), null, new ItemReplacer(sc.getFieldList())) ));
            sc.setFilter((Expression)null);
        }
    }

    class ItemReplacer implements ReplacementVisitor
    {
        private ExpressionList<FieldExpression> items;
        
        public ItemReplacer(ExpressionList<FieldExpression> items)
        {
            this.items = items;
        }

        @Override
        public boolean matches(Database expr, Database parent) 
        {
            // Only ColumnRef nodes can match, and the cast requires every ColumnRef to be a
            // FieldExpression.
            if (expr instanceof ColumnRef)
            {
                FieldExpression fe = (FieldExpression)expr;
                for (int i = 0; i < items.size(); ++i)
                {
                    if (StringUtil.equalsIgnoreCase(fe.getName(), items.get(i).getAlias()))
                        return true;
                }
            }
            
            return false;
        }
        
        @Override
        public Database replace(Database expr, Database parent) 
        {
            FieldExpression src = null;
            FieldExpression fe = (FieldExpression)expr;
            for (int i = 0; i < items.size(); ++i)
            {
                // If we find a match, replace with the aliased item
                if (StringUtil.equalsIgnoreCase(fe.getName(), items.get(i).getAlias()))
                {
                    src = items.get(i);
                    break;
                }
            }
            
            // When no alias matches, the node is returned unchanged.
            if (src == null) return expr;
            
            // A complex item is wrapped in a new column expression with no table, while a simple
            // item is reused as it is.
            if (src.isComplex())
                return new ExpressionBuilder().table((String)null).column(src).build();
            else
                return src;
        }
    }
}
