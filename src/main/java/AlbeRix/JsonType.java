package AlbeRix;

/** How JsonWriter writes a value. */
public enum JsonType
{
	/**
	 * STRING values go through escapeJson; NUMBER and BOOLEAN text is written as given.
	 */
	STRING,
	NUMBER,
	BOOLEAN
}
