package AlbeRix;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * A common log writer to write driver log on by java.util.logging
 *
 */
class JavaLogWriter extends BaseDriver
{
	private Logger logger;


	public JavaLogWriter(String cfgName, String pool, Vector props)
	{

		super(cfgName, pool, props);
		String logname = pool.substring("JAVALOG://".length());
		if(logname.length() == 0)
		{
			logname = "CData";
		}
		logger = Logger.getLogger(logname);
	}


	@Override
	protected void write(int verbosity, String lines, boolean warning) throws Exception
	{
		 // The verbosity level 0 maps to WARNING and up to 5 to FINEST,
		 // while any other value turns logging OFF.
		 Level level = toLevel(verbosity);
		 if (level != Level.OFF)
			 logger.logp(level,"driver", getConfigName(), lines);
	}

	@Override
	protected void open() throws Exception
	{

	}

	@Override
	protected void close() throws Exception
	{

	}

	private Level toLevel(int verbosity){
		switch (verbosity){
			case 0: return Level.WARNING;
			case 1: return Level.INFO;
			case 2: return Level.CONFIG;
			case 3: return Level.FINE;
			case 4: return Level.FINER;
			case 5: return Level.FINEST;
			default: return Level.OFF;
		}
	}
}
