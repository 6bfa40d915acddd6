package AlbeRix;

/** One or more required parameters were not given. */
public class MissingParameterException extends AuthException
{
	private final String[] names;

	public MissingParameterException(String code, String[] names)
	{
		super(code, "Missing required parameter(s): " + join(names));
		this.names = names;
	}

	public String[] getNames()
	{
		return this.names;
	}

	private static String join(String[] names)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; names != null && i < names.length; i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(names[i]);
		}
		return sb.toString();
	}
}
