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
    Expression where = outer.getCondition();
    outer.setSource(view.getSource());
    outer.setJoins(view.getJoins());
    outer.setCondition(view.getCondition());
    if (where != null)
      new Where(outer).and(new ParenExpression(where));
    if (outer.getColumns().size() == 1 && outer.getColumns().get(0) instanceof AllColumnsRef)
      outer.setColumns(view.getColumns());
    if (outer.getOrderBy().size() == 0)
      outer.setOrderBy(view.getOrderBy());
    if (outer.getLimit() == null)
      outer.setLimit(view.getLimit());
    return original;
  }
}
