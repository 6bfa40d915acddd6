/*
 * Keeps a procedure parameter's name and direction, both fixed at construction, plus free-form
 * string attributes set by name.
 */
package AlbeRix;

import java.util.TreeMap;

/** A parameter of a stored procedure; direction 6 is an output (result) column. */
public class StoredProcedureParam
{
	private final String name;
	private final int direction;
	/**
	 * Attribute names ignore case, so "Type" and "TYPE" address one entry. Setting a name again
	 * replaces its value, and an unknown name gives null.
	 */
	private final TreeMap<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public StoredProcedureParam(String name, int direction)
	{
		this.name = name;
		this.direction = direction;
	}

	public String getName()
	{
		return this.name;
	}

	public int getDirection()
	{
		return this.direction;
	}

	public String getAttribute(String attribute)
	{
		return this.attributes.get(attribute);
	}

	public void setAttribute(String attribute, String value)
	{
		this.attributes.put(attribute, value);
	}
}
