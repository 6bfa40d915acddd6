package AlbeRix;

import java.util.Vector;

/**
 * Base of the driver log writers: the configuration name, the log target text and the properties.
 * Subclasses open, write and close the target.
 */
abstract class BaseDriver
{
	private String configName;
	private String pool;
	private Vector props;

	public BaseDriver(String cfgName, String pool, Vector props)
	{
		this.configName = cfgName;
		this.pool = pool;
		this.props = props;
	}

	public String getConfigName()
	{
		return configName;
	}

	public String getPool()
	{
		return pool;
	}

	public Vector getProperties()
	{
		return props;
	}

	/** Writes lines at a level (0 = warnings ... 5 = most detailed). */
	protected abstract void write(int level, String lines, boolean warning) throws Exception;

	protected abstract void open() throws Exception;

	protected abstract void close() throws Exception;
}
