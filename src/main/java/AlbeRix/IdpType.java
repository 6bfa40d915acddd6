package AlbeRix;

/** The identity providers an SSO login can use. */
public enum IdpType
{
	/**
	 * This is the provider used when none is named.
	 */
	ONE_LOGIN,
	PING_FEDERATE,
	OKTA,
	ADFS
}
