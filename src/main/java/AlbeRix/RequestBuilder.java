package AlbeRix;

/** Fills a ResponseReader from the id and state members under the root path of a response. */
public class RequestBuilder implements InputSource
{
	private String rootPath = "/json";
	private ResponseReader reader;

	public RequestBuilder(CommandContext context)
	{
	}

	public void setRootPath(String rootPath)
	{
		this.rootPath = rootPath;
	}

	public void setResponseReader(ResponseReader reader)
	{
		this.reader = reader;
	}

	/** Forgets the state of the previous response. */
	public void reset()
	{
		// Clearing the state keeps the last job state from being read after the next request.
		if (this.reader != null)
			this.reader.setState(null);
	}

	public void setValue(String path, String value) throws AuthException
	{
		// Without a reader, incoming values are dropped.
		if (this.reader == null)
			return;
		// Paths are compared ignoring case, so with the default root "/JSON/ID" also sets the job
		// id. Any other path is ignored.
		if (path.equalsIgnoreCase(this.rootPath + "/id"))
			this.reader.setJobId(value);
		else if (path.equalsIgnoreCase(this.rootPath + "/state"))
			this.reader.setState(value);
	}
}
