package AlbeRix;

/** Merges a resolved SELECT back into the original statement (its options, limits and flags). */
public class QueryMerger
{
  public static SessionHolder merge(SessionHolder original, SessionHolder resolved) throws AuthException
  {
    // The original statement takes the view's table, joins and WHERE, its own WHERE ANDed to them;
    // * stands for the view's columns, and the view's ORDER BY and LIMIT hold unless it has its own.
    QueryFilter outer = original.getSelect();
    QueryFilter view = resolved.getSelect();
    final TableRef table = view.getTable();
    // the outer columns bound to the view (v.Name) are bound to the view's table instead
    ReplacementVisitor rebind = new ReplacementVisitor()
    {
      public boolean matches(Database expr, Database parent)
      {
        // Only qualified columns are rebound; unqualified ones are left as they are.
        return expr instanceof ColumnRef && ((ColumnRef)expr).getTable() != null;
      }

      public Database replace(Database expr, Database parent)
      {
        ColumnRef c = (ColumnRef)expr;
        return new ColumnRef(table, c.getName(), c.getAlias(), c.getAssignedValue());
      }
    };
    for (int i = 0; i < outer.getColumns().size(); i++)
      outer.getColumns().set(i, (FieldExpression)ExpressionUtil.rewrite(outer.getColumns().get(i), null, rebind));
    for (int i = 0; i < outer.getOrderBy().size(); i++)
    {
      OrderByItem o = (OrderByItem)outer.getOrderBy().get(i);
      outer.getOrderBy().set(i, new OrderByItem((Database)ExpressionUtil.rewrite(o.getItem(), null, rebind), o.isDescending(), o.getNullsFirst()));
    }
    // The outer WHERE is rewritten and saved before setCondition replaces it with the view's, or
    // it would be lost.
    Expression where = (Expression)ExpressionUtil.rewrite(outer.getCondition(), null, rebind);
    outer.setSource(view.getSource());
    outer.setJoins(view.getJoins());
    outer.setCondition(view.getCondition());
    if (where != null)
      new Where(outer).and(new ParenExpression(where));
    // Only a lone * is replaced; a * mixed with other items is kept.
    if (outer.getColumns().size() == 1 && outer.getColumns().get(0) instanceof AllColumnsRef)
      outer.setColumns(view.getColumns());
    if (outer.getOrderBy().size() == 0)
      outer.setOrderBy(view.getOrderBy());
    if (outer.getLimit() == null)
      outer.setLimit(view.getLimit());
    // The original holder is changed in place and returned.
    return original;
  }
}
