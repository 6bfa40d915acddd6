/*
 * Parses a property string one pair at a time: each call to next resumes at the stored position,
 * skips separators and whitespace, and returns one name/value token until the text runs out.
 */
package AlbeRix;

/**
 * Reads "name=value;name2=value2". A value may be quoted with " or ' (a doubled quote stands for
 * one) or wrapped in { }; names and unquoted values are trimmed.
 */
public class PropertyTokenizer
{
	private final String text;
	private int pos;

	public PropertyTokenizer(String text)
	{
		this.text = (text == null) ? "" : text;
	}

	/** The next pair, or null at the end. */
	public PropertyToken next() throws AuthException
	{
		while (this.pos < this.text.length() && (this.text.charAt(this.pos) == ';' || Character.isWhitespace(this.text.charAt(this.pos))))
			this.pos++;
		if (this.pos >= this.text.length())
			return null;
		int eq = this.text.indexOf('=', this.pos);
		int semi = this.text.indexOf(';', this.pos);
		// If there is no '=' before the next ';', or none at all, the text is a bare name such as
		// "flag;", and it gets an empty value.
		if (eq < 0 || (semi >= 0 && semi < eq))
		{
			int end = (semi < 0) ? this.text.length() : semi;
			String name = this.text.substring(this.pos, end).trim();
			this.pos = end;
			return new PropertyToken(name, "");
		}
		String name = this.text.substring(this.pos, eq).trim();
		this.pos = eq + 1;
		while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos)))
			this.pos++;
		if (this.pos >= this.text.length())
			return new PropertyToken(name, "");
		char c = this.text.charAt(this.pos);
		StringBuilder value = new StringBuilder();
		if (c == '"' || c == '\'' || c == '{')
		{
			char close = (c == '{') ? '}' : c;
			this.pos++;
			while (true)
			{
				if (this.pos >= this.text.length())
					throw new AuthException("PropertyTokenizer", "Unterminated value of property " + name + ".");
				char d = this.text.charAt(this.pos++);
				if (d == close)
				{
					// Inside quotes, a doubled closing quote stands for one literal quote, so
					// 'it''s' reads as it's. Braces have no such escape, so the first '}' ends the
					// value.
					if (c != '{' && this.pos < this.text.length() && this.text.charAt(this.pos) == close)
					{
						value.append(d);
						this.pos++;
						continue;
					}
					break;
				}
				value.append(d);
			}
			// Any text after the closing quote, up to the next ';', is left for the next call,
			// which reads it as another name.
			return new PropertyToken(name, value.toString());
		}
		int end = this.text.indexOf(';', this.pos);
		if (end < 0)
			end = this.text.length();
		String v = this.text.substring(this.pos, end).trim();
		this.pos = end;
		return new PropertyToken(name, v);
	}
}
