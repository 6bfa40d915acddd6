package AlbeRix;

/** One name=value pair of a property string. */
public class PropertyToken
{
	public String name;
	public String value;

	/**
	 * Tokens from PropertyTokenizer always carry a non-null value, which is empty for a bare name.
	 */
	public PropertyToken(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
