package AlbeRix;

/** Marks the settings row of an operation when the context applies its own settings to it. */
public class SettingsHandler
{
	/**
	 * Holds no state; an instance only marks the row.
	 */
	public SettingsHandler()
	{
	}
}
