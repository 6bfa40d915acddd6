/*
 * Keeps session attributes with keys lower-cased on every get and set, so "OrgId" and "orgid" name
 * one entry. Setting null removes the entry, because a Hashtable cannot hold null values.
 */
package AlbeRix;

import java.util.Hashtable;

/** Attributes of the logged-in session (organization id and name, ...). */
public class SessionInfo
{
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	public Object getAttribute(String name)
	{
		return this.attributes.get(name.toLowerCase());
	}

	public void setAttribute(String name, Object value)
	{
		if (value == null)
			this.attributes.remove(name.toLowerCase());
		else
			this.attributes.put(name.toLowerCase(), value);
	}
}
