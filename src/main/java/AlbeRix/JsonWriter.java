/*
 * Collects path/value pairs into a tree of LinkedHashMaps, creating intermediate objects as needed
 * and keeping insertion order. toString then serialises the tree. Each leaf is an Object[] of the
 * text and its JsonType, which decides whether the text is quoted.
 */
package AlbeRix;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a JSON object from path/value pairs: put("/json/a/b", v, type) sets member b of object a
 * of the root object.
 */
public class JsonWriter
{
	private final LinkedHashMap<String, Object> root = new LinkedHashMap<String, Object>();

	public void put(String path, String value, JsonType type)
	{
		String p = path;
		if (p.startsWith("/json"))
			p = p.substring(5);
		// The leading slash gives an empty first part, which the loop skips.
		String[] parts = p.split("/");
		LinkedHashMap<String, Object> node = this.root;
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].length() == 0)
				continue;
			if (i == parts.length - 1)
			{
				// Putting the same path again replaces the leaf but keeps its original position; a
				// leaf put where an object was replaces that whole object.
				node.put(parts[i], new Object[] { value, type });
			}
			else
			{
				Object child = node.get(parts[i]);
				// A leaf met midway is replaced by a new object: after put("/json/a","1"),
				// put("/json/a/b",...) turns a into {"b":...}.
				if (!(child instanceof LinkedHashMap))
				{
					child = new LinkedHashMap<String, Object>();
					node.put(parts[i], child);
				}
				node = cast(child);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static LinkedHashMap<String, Object> cast(Object o)
	{
		return (LinkedHashMap<String, Object>) o;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		write(sb, this.root);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Map<String, Object> node)
	{
		sb.append('{');
		Iterator<Map.Entry<String, Object>> it = node.entrySet().iterator();
		boolean first = true;
		while (it.hasNext())
		{
			Map.Entry<String, Object> e = it.next();
			if (!first)
				sb.append(',');
			first = false;
			sb.append(StringUtil.escapeJson(e.getKey(), true));
			sb.append(':');
			if (e.getValue() instanceof LinkedHashMap)
			{
				write(sb, cast(e.getValue()));
			}
			else
			{
				// Every non-map value is the Object[] {text, type} stored by put.
				Object[] v = (Object[]) e.getValue();
				String text = (String) v[0];
				// A null text writes null whatever its type. NUMBER and BOOLEAN text is written
				// unquoted, so the caller must give a valid literal such as 12 or true.
				if (text == null)
					sb.append("null");
				else if (v[1] == JsonType.STRING)
					sb.append(StringUtil.escapeJson(text, true));
				else
					sb.append(text);
			}
		}
		sb.append('}');
	}
}
