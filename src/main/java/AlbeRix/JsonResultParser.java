/*
 * Turns a JSON response into rows for a handler. readJson builds a tree of LinkedHashMaps,
 * ArrayLists, Strings and nulls, keeping numbers and booleans as raw text. select walks a slash
 * path down that tree. emitRow then writes each chosen node into the context's reused current row
 * and calls the handler. The setter options are read during parse, so they must be set before it
 * is called.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a JSON response and hands it on as rows: the node at the given path is one row (an object)
 * or one row per element (an array). Each row's values replace those of the context's current row, nested
 * names joined with "_" when flattening, and the handler's processRow is called.
 */
public class JsonResultParser
{
	private final CommandContext context;
	/**
	 * Off by default: a nested object is written as one column of JSON text instead of being
	 * spread into prefixed columns.
	 */
	private boolean flatten;
	private RowCallback handler;
	/**
	 * With this on, a member whose value is null still sets its column, to null.
	 */
	private boolean includeNulls = true;
	private boolean arrays = true;
	/**
	 * Skipped as a path segment only at index 0 or 1, so a leading "/json" or "json" is optional.
	 */
	private String rootName = "json";

	public JsonResultParser(CommandContext context)
	{
		this.context = context;
	}

	public void setFlatten(boolean flatten)
	{
		this.flatten = flatten;
	}

	public void setHandler(RowCallback handler)
	{
		this.handler = handler;
	}

	public void setIncludeNulls(boolean includeNulls)
	{
		this.includeNulls = includeNulls;
	}

	/** With arrays off, an array inside a row is skipped instead of written as text. */
	public void setArrays(boolean arrays)
	{
		this.arrays = arrays;
	}

	public void setRootName(String rootName)
	{
		this.rootName = rootName;
	}

	/**
	 * A list gives one row per element, and an empty list gives none. A null node gives no row,
	 * whether the path is missing or the value is JSON null.
	 */
	public void parse(String json, String path) throws AuthException
	{
		Object node = select(readJson(json), path);
		if (node instanceof List)
		{
			List<?> list = (List<?>) node;
			for (int i = 0; i < list.size(); i++)
				emitRow(list.get(i));
		}
		else if (node != null)
		{
			emitRow(node);
		}
	}

	private Object select(Object root, String path)
	{
		// "/json/records/[2]/Name" splits into "", "json", "records", "[2]" and "Name". The first
		// two are skipped, then it looks up records, takes its second element, and looks up Name.
		String[] parts = (path == null) ? new String[0] : path.split("/");
		Object node = root;
		for (int i = 0; i < parts.length && node != null; i++)
		{
			String p = parts[i];
			if (p.length() == 0 || (i <= 1 && p.equals(this.rootName)))
				continue;
			if (p.startsWith("[") && p.endsWith("]") && node instanceof List)
			{
				// Brackets are 1-based: "[1]" is the first element, and "[0]" gives -1, so the
				// node is null. A non-numeric index throws NumberFormatException.
				int n = Integer.parseInt(p.substring(1, p.length() - 1)) - 1;
				List<?> list = (List<?>) node;
				node = (n >= 0 && n < list.size()) ? list.get(n) : null;
			}
			else if (node instanceof Map)
			{
				// A missing key gives null, which ends the loop.
				node = ((Map<?, ?>) node).get(p);
			}
			else
			{
				// A key applied to a list or a scalar, or a bracket applied to a non-list, yields
				// no node.
				node = null;
			}
		}
		return node;
	}

	private void emitRow(Object node) throws AuthException
	{
		DataRow row = this.context.getCurrentRow();
		// The same DataRow is used for every node, so it is cleared first; without this, an
		// earlier element's columns could remain on later rows.
		row.removeColumns("*");
		if (node instanceof Map)
			putValues(row, "", cast(node));
		else
			row.set("value", node == null ? null : String.valueOf(node));
		if (this.handler != null)
			this.handler.processRow(this.context);
	}

	/**
	 * Column names build up through prefix: with flatten, {"Owner":{"Name":"x"}} gives
	 * Owner_Name=x; without it, Owner gets {"Name":"x"} as text.
	 */
	private void putValues(DataRow row, String prefix, Map<String, Object> node)
	{
		Iterator<Map.Entry<String, Object>> it = node.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Object> e = it.next();
			Object v = e.getValue();
			String name = prefix + e.getKey();
			if (v instanceof Map)
			{
				if (this.flatten)
					putValues(row, name + "_", cast(v));
				else
					row.set(name, toText(v));
			}
			else if (v instanceof List)
			{
				// When arrays is off, a nested list sets no column at all.
				if (this.arrays)
					row.set(name, toText(v));
			}
			else if (v != null || this.includeNulls)
			{
				// Any non-null scalar here is a String, because readJson keeps numbers and
				// booleans as text.
				row.set(name, (String) v);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object o)
	{
		return (Map<String, Object>) o;
	}

	/** Writes a parsed node back as JSON text. */
	static String toText(Object node)
	{
		StringBuilder sb = new StringBuilder();
		writeText(sb, node);
		return sb.toString();
	}

	/**
	 * Scalars are written back quoted, because readJson stored them as strings: [1,true] reads in
	 * and writes out as ["1","true"].
	 */
	private static void writeText(StringBuilder sb, Object node)
	{
		if (node instanceof Map)
		{
			sb.append('{');
			boolean first = true;
			Iterator<Map.Entry<String, Object>> it = cast(node).entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String, Object> e = it.next();
				if (!first)
					sb.append(',');
				first = false;
				sb.append(StringUtil.escapeJson(e.getKey(), true));
				sb.append(':');
				writeText(sb, e.getValue());
			}
			sb.append('}');
		}
		else if (node instanceof List)
		{
			sb.append('[');
			List<?> list = (List<?>) node;
			for (int i = 0; i < list.size(); i++)
			{
				if (i > 0)
					sb.append(',');
				writeText(sb, list.get(i));
			}
			sb.append(']');
		}
		else if (node == null)
		{
			sb.append("null");
		}
		else
		{
			sb.append(StringUtil.escapeJson((String) node, true));
		}
	}

	/**
	 * Reads JSON text into maps (insertion order), lists and strings; numbers and booleans are kept
	 * as their text, null as null.
	 */
	static Object readJson(String text) throws AuthException
	{
		// pos is a one-element array so the recursive static readers can share and advance one
		// position.
		int[] pos = new int[] { 0 };
		Object v = readValue(text, pos);
		skipSpace(text, pos);
		// Trailing text after the value fails, as in "[1] x".
		if (pos[0] != text.length())
			throw bad(text, pos);
		return v;
	}

	private static Object readValue(String s, int[] pos) throws AuthException
	{
		skipSpace(s, pos);
		if (pos[0] >= s.length())
			throw bad(s, pos);
		char c = s.charAt(pos[0]);
		if (c == '{')
		{
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			pos[0]++;
			skipSpace(s, pos);
			if (pos[0] < s.length() && s.charAt(pos[0]) == '}')
			{
				pos[0]++;
				return map;
			}
			while (true)
			{
				skipSpace(s, pos);
				// Keys must be double-quoted strings.
				if (pos[0] >= s.length() || s.charAt(pos[0]) != '"')
					throw bad(s, pos);
				String key = readString(s, pos);
				skipSpace(s, pos);
				if (pos[0] >= s.length() || s.charAt(pos[0]) != ':')
					throw bad(s, pos);
				pos[0]++;
				// A repeated key replaces the earlier value; in a LinkedHashMap it keeps the first
				// key's position.
				map.put(key, readValue(s, pos));
				skipSpace(s, pos);
				if (pos[0] < s.length() && s.charAt(pos[0]) == ',')
				{
					pos[0]++;
					continue;
				}
				if (pos[0] < s.length() && s.charAt(pos[0]) == '}')
				{
					pos[0]++;
					return map;
				}
				// Anything other than a comma or closing brace after a member fails here.
				throw bad(s, pos);
			}
		}
		if (c == '[')
		{
			ArrayList<Object> list = new ArrayList<Object>();
			pos[0]++;
			skipSpace(s, pos);
			if (pos[0] < s.length() && s.charAt(pos[0]) == ']')
			{
				pos[0]++;
				return list;
			}
			while (true)
			{
				// "[1,]" reaches readValue on "]", which reads an empty word and fails.
				list.add(readValue(s, pos));
				skipSpace(s, pos);
				if (pos[0] < s.length() && s.charAt(pos[0]) == ',')
				{
					pos[0]++;
					continue;
				}
				if (pos[0] < s.length() && s.charAt(pos[0]) == ']')
				{
					pos[0]++;
					return list;
				}
				throw bad(s, pos);
			}
		}
		if (c == '"')
			return readString(s, pos);
		int start = pos[0];
		// A bare value runs up to the next delimiter or whitespace and is returned as written:
		// 12.5 gives "12.5", true gives "true".
		while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0)
			pos[0]++;
		String word = s.substring(start, pos[0]);
		// Only the exact word null becomes Java null; an empty word means a value was expected but
		// a delimiter or the end came first.
		if (word.equals("null"))
			return null;
		if (word.length() == 0)
			throw bad(s, pos);
		return word;
	}

	private static String readString(String s, int[] pos) throws AuthException
	{
		StringBuilder sb = new StringBuilder();
		// Skips the opening quote; the caller has checked it is there.
		pos[0]++;
		while (pos[0] < s.length())
		{
			char c = s.charAt(pos[0]++);
			if (c == '"')
				return sb.toString();
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			if (pos[0] >= s.length())
				break;
			char e = s.charAt(pos[0]++);
			switch (e)
			{
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				if (pos[0] + 4 > s.length())
					throw bad(s, pos);
				sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
				pos[0] += 4;
				break;
			// Escaped quote, backslash, slash and any other character are added as themselves.
			default: sb.append(e);
			}
		}
		// Reached when the text ends before a closing quote.
		throw bad(s, pos);
	}

	private static void skipSpace(String s, int[] pos)
	{
		// Character.isWhitespace accepts more than JSON's four whitespace characters.
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
			pos[0]++;
	}

	private static AuthException bad(String s, int[] pos)
	{
		return new AuthException("JSON", "Invalid JSON at position " + pos[0] + ".");
	}
}
