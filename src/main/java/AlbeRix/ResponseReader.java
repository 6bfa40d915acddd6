package AlbeRix;

/**
 * Reads a REST response: readString returns the body of a GET; as the sink of a Bulk 2.0 job
 * response it holds the job id and the state in lower case.
 */
public class ResponseReader
{
	private String jobId;
	private String state;

	public String readString(HttpConnection connection) throws AuthException
	{
		// The body is returned as is, without parsing.
		return connection.get();
	}

	public String getJobId()
	{
		return this.jobId;
	}

	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	/** jobcomplete, inprogress, uploadcomplete, aborted, failed. */
	public String getState()
	{
		return this.state;
	}

	public void setState(String state)
	{
		// Lower-cased so "JobComplete" compares equal to "jobcomplete". null clears the state.
		this.state = (state == null) ? null : state.toLowerCase();
	}
}
