package AlbeRix;

import java.util.Vector;

/**
 * Base of the driver log writers; keeps the configuration name. Subclasses open, write and close
 * the log target.
 */
abstract class BaseDriver
{
	private String configName;

	public BaseDriver(String cfgName, String pool, Vector props)
	{
		this.configName = cfgName;
	}

	public String getConfigName()
	{
		return configName;
	}

	/** Writes lines at a level (0 = warnings ... 5 = most detailed). */
	protected abstract void write(int level, String lines, boolean warning) throws Exception;

	/**
	 * Opens the log target that write sends to; close releases it.
	 */
	protected abstract void open() throws Exception;

	protected abstract void close() throws Exception;
}
