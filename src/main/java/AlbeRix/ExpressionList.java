package AlbeRix;

import java.util.ArrayList;

/** An ordered list of tree nodes (select items, joins, arguments, ...). */
public class ExpressionList<T> extends ArrayList<T>
{
}
