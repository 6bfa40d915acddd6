package AlbeRix;

/** HTTP options of an operation. */
public class HttpOptions
{
	/** The logger for the HTTP calls: the context's "logger" attribute, else the connection's. */
	public static TraceLogger fromContext(CommandContext context)
	{
		Object logger = context.getAttribute("logger");
		// The context's logger takes precedence over the connection's; values of other types are
		// ignored, and null results when neither applies.
		if (logger instanceof TraceLogger)
			return (TraceLogger) logger;
		Object conn = context.getAttribute("connection");
		return (conn instanceof ConnectionConfig) ? ((ConnectionConfig) conn).getLogger() : null;
	}
}
