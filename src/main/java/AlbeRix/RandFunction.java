/*
 * SQL RAND function returning a DOUBLE. With no argument it draws from one shared generator; with
 * one argument it builds a new generator seeded by that value.
 */
package AlbeRix;

import java.sql.Types;
import java.util.Random;

public class RandFunction extends SqlFunction
{
	private static final Random random = new Random();

	public RandFunction()
	{
		super("RAND",Types.DOUBLE,0,1);
	}

	@Override
	public Object evaluate(EvalContext context,Object[] args)
																						throws Exception
	{
		checkArgCount(args);
		if(args.length==0) return this.nextRandom();
		return this.seededRandom(helper.asInt(args[0],0));
	}

	@Override
	public boolean isDeterministic() { return false; }

	private double nextRandom()
	{
	   return random.nextDouble();
	}

	private double seededRandom(long seed)
	{
	   // A fresh generator per call means equal seeds always give the same result.
	   Random random = new Random(seed);
      return random.nextDouble();
	}
}
