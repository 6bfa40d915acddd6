/*
 * SUM aggregate whose evaluate works out its result type once and caches it. The type reported by
 * the superclass is widened one step where a mapping exists; otherwise it is kept unchanged.
 */
package AlbeRix;

import java.sql.Types;
import java.util.List;

final class SumAggregate extends AggregateFunction
{
	private ResultValue cachedResult;

	public SumAggregate(FunctionExpression expression,List<Argument> args){super(expression,"SUM",args);}
	
	@Override
	public ResultValue evaluate(RowContext context) throws Exception
	{
		// Only the first call's context decides the cached result; later calls ignore their
		// context.
		if(cachedResult==null)
		{
			ResultValue value = super.evaluate(context);
			// pick the result type of the sum from the argument type
			int sql = -1;
			// Example: TINYINT becomes INTEGER, INTEGER and SMALLINT become BIGINT, codes 5000 to
			// 5002 widen as listed, and any other type leaves sql at -1.
			switch(value.type)
			{
			case Types.TINYINT:
				sql = Types.INTEGER;
				break;
			case Types.INTEGER:
			case Types.SMALLINT:
				sql = Types.BIGINT;
				break;
			case 5000:
				sql = 5002;
				break;
			case 5001:
			case 5002:
				sql = 5003;
				break;
			default:
				break;
			}
			if(sql==-1) cachedResult = value;
			else
			{
				// Precision and scale details for the widened type come from the type mapper using
				// the context's metadata.
				int[] td = TypeMapper.getTypeInfo(context.getMetaData(),sql,null,null,null,false);
				cachedResult = new ResultValue(sql,td[0],td[1],td[2]);
			}
		}
		return cachedResult;
	}
}
