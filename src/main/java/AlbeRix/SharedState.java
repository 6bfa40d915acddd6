package AlbeRix;

import java.util.Hashtable;

/** Values shared by the statements of one connection (a cached server url, ...). */
public class SharedState
{
	private final Hashtable<String, Object> values = new Hashtable<String, Object>();

	public Object get(String key)
	{
		return this.values.get(key);
	}

	public void put(String key, Object value)
	{
		// A null value removes the key, since Hashtable takes no nulls.
		if (value == null)
			this.values.remove(key);
		else
			this.values.put(key, value);
	}

	/** Drops the values whose key starts with the prefix. */
	public void clear(String prefix)
	{
		// Loops over a copy of the keys, so removing entries during the loop does not throw
		// ConcurrentModificationException; a null prefix throws.
		for (String key : new java.util.ArrayList<String>(this.values.keySet()))
			if (key.startsWith(prefix))
				this.values.remove(key);
	}
}
