package AlbeRix;

/**
 * Picks the identity provider: the IDPName of SSOProperties, else the AuthScheme when it names a
 * provider; OneLogin when neither is given. An unknown name gives null.
 */
public class IdpResolver
{
	public static IdpType resolve(ConnectionConfig config) throws AuthException
	{
		String name = null;
		String ssoProperties = config.getProperty("SSOProperties");
		if (!StringUtil.isEmpty(ssoProperties))
		{
			PropertyTokenizer parser = new PropertyTokenizer(ssoProperties);
			PropertyToken token;
			// When IDPName appears more than once, the last one wins.
			while ((token = parser.next()) != null)
			{
				if (StringUtil.equalsIgnoreCase(token.name, "IDPName"))
					name = token.value;
			}
		}
		if (StringUtil.isEmpty(name))
		{
			String scheme = config.getProperty("AuthScheme");
			// AuthScheme counts only when it names a known provider; otherwise OneLogin applies.
			if (toType(scheme) != null)
				name = scheme;
		}
		if (StringUtil.isEmpty(name))
			return IdpType.ONE_LOGIN;
		// An explicit IDPName that matches no provider gives null, not the default.
		return toType(name);
	}

	private static IdpType toType(String name)
	{
		if (name == null)
			return null;
		// Case and surrounding spaces are ignored, so " Okta " gives OKTA.
		String n = name.trim().toLowerCase();
		if (n.equals("onelogin"))
			return IdpType.ONE_LOGIN;
		if (n.equals("pingfederate"))
			return IdpType.PING_FEDERATE;
		if (n.equals("okta"))
			return IdpType.OKTA;
		if (n.equals("adfs"))
			return IdpType.ADFS;
		return null;
	}
}
