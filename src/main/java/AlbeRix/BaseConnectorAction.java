package AlbeRix;

/**
 * Base of the SOAP operations: the context of the current call and the namespace and header of
 * the last request written.
 */
public abstract class BaseConnectorAction
{
	protected CommandContext context;
	protected CommandContext commandContext;
	protected String namespace;
	protected String header;

	/**
	 * Clears the state of an earlier call; the context is kept only when keepContext is set.
	 */
	protected void init(boolean keepContext)
	{
		this.namespace = null;
		this.header = null;
		// namespace and header are always cleared; the context survives only for a follow-up call
		// that asks to keep it.
		if (!keepContext)
		{
			this.context = null;
			this.commandContext = null;
		}
	}
}
