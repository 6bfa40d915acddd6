/*
 * Runs a query as an asynchronous REST bulk job and streams its rows. On a first call it posts the
 * query, polls the job state until it completes and then reads the results. When the context
 * property rows@next holds a token in the layout that combineResultId builds, submission and
 * polling are skipped and reading resumes from that token. A per-session resultCount counter rises
 * by each fetched result's size and falls by one on every execute. When the counter reaches zero,
 * the job is deleted. The API version decides Serial or Parallel mode and also goes into the URL.
 */
package AlbeRix;

import java.util.List;

public class BulkQueryExecutor extends SessionUtil implements BatchAware {
	private String jobId;
    private CommandContext context;
    private String dataUrl;
    /**
     * Stays Serial unless the API version is 62.0 or higher. The mode picks the result reader type
     * and is passed on to BulkResultReader.
     */
    private ConcurrencyMode concurrencyMode = ConcurrencyMode.Serial;
    private TraceLogger logger;

    @Override
    public void execute(final CommandContext context) throws AuthException {
    	this.context = context;
        this.logger = FieldUtils.getLogger(this.context);

        ConnectionConfig connection = (ConnectionConfig) this.context.getAttribute("connection");
        String sapiVersion = connection.getProperty("ApiVersion");
        // 62.0 is the fallback passed to the parser. At 62.0 or above the job runs in Parallel
        // mode, which also changes the default result type below to resultPage.
        double apiVersion = StringUtil.parseDouble(sapiVersion, 62.0);
        if (apiVersion >= 62.0) {
        	this.concurrencyMode = ConcurrencyMode.Parallel;
        }
        
        // prepare rest url
        this.dataUrl = buildDataUrl(apiVersion);
        
        // read configurations; the timeout is given in minutes and kept in 100 ns ticks
        int pollingInterval = StringUtil.parseInt(context.getProperty("BulkPollingInterval"), 500);
        // Minutes become 100 ns ticks at 60 * 10,000,000 per minute. The default of 25 gives
        // 15,000,000,000 ticks, which pollUntilComplete compares against elapsed DateParser ticks.
        long timeoutTicks = StringUtil.parseLong(context.getProperty("BulkQueryTimeout"), 25L) *
        	60L * 10000000L;

        // the paging boundary
        int pageSize = connection.getInt("BulkPageSize", 2000);
        // Zero or negative sizes fall back to the 2000 default instead of reaching the reader.
        if (pageSize < 1) {
        	pageSize = 2000;
        }

        // A non-empty token means a follow-up call for a job already submitted and completed, so
        // submission and polling are skipped.
        String nextToken = this.context.getProperty("rows@next");
        try {
	        // Serial mode reads through BulkResultReader with paging; any other type, including
	        // the Parallel default, uses BulkResultPageReader. resultId stays null on a first
	        // call.
	        String resultType = (this.concurrencyMode == ConcurrencyMode.Serial) ? "result" : "resultPage";
	        String resultId = null;
	        if (StringUtil.isEmpty(nextToken)) {
		        // prepare request
		        ResponseReader reader = new ResponseReader();
		        // The builder shares reader and is rooted at /json, so each response parsed
		        // through it leaves the job id and state on reader.
		        RequestBuilder rb = new RequestBuilder(this.context);
		        rb.setRootPath("/json");
		        rb.setResponseReader(reader);
		
		        // create http request
		        SessionContext sc = createRequest(this.dataUrl);
		        // submit query and get job id
		        jobId = submitQuery(sc, rb, reader);
		
		        // polling for operation completed
		        pollUntilComplete(sc, rb, reader, jobId, pollingInterval, timeoutTicks);
	        } else {
	        	// The token has the layout built by combineResultId: type, then job id, then
	        	// result id.
	        	String[] parts = StringUtil.split(nextToken, "|");
	        	resultType = parts[0];
	        	jobId = parts[1];
	        	resultId = parts[2];
	        }

        	this.fetchResults(resultType, resultId, pageSize);
        } catch (Exception e) {
        	// Any failure, including an AuthException from fetchResults, is rewrapped with code
        	// 500 and its message.
        	throw new AuthException("500", StringUtil.getErrorMessage(e));
		} finally {
            //if done, cleanup resources
            if (this.decrementResultCount()== 0) {
                setCallParameters(connection, jobId, ((SessionHolder)this.context.getAttribute("query")).getTarget().getName());
                try {
					this.abortJob(this.jobId, false);
				} catch (RequestException e) {
				}
            }
		}
    }

	private void fetchResults(final String resultType, final String resultId, final int pageSize)
			throws AuthException {
    	// fetch results
		try {
			AbstractCountable source = null;
			if (StringUtil.equalsIgnoreCase(resultType, "result")) {
				source = new BulkResultReader(this.context, this.dataUrl, this.jobId, resultId, pageSize, this.concurrencyMode);
			} else {
				source = new BulkResultPageReader(this.context, this.dataUrl, this.jobId, resultId);
			}
		    // ArrayFetcher pulls rows from the chosen reader. The reader's size is then added to
		    // the session counter that decides cleanup in execute.
		    ArrayFetcher fetcher = new ArrayFetcher((ConnectionConfig) this.context.getAttribute("connection"), (RowSource) source);
		    fetcher.fetch();
		    this.addResultCount(source.size());
		    // check errors
		    List errors = fetcher.getErrors();
		    if (errors.size() > 0) {
		    	// Only the first recorded error is raised. The catch below passes an AuthException
		    	// through unchanged and wraps anything else with code 500.
		    	throw (RequestException)errors.get(0);
		    }
		} catch (Exception e) {
			if (e instanceof AuthException) {
				throw (AuthException) e;
			} else {
				throw new AuthException("500", StringUtil.getErrorMessage(e));
			}
		}
	}

	private String submitQuery(SessionContext sc, RequestBuilder rb, ResponseReader reader)
			throws AuthException {
    	// queryAll is used when isArchived holds for the settings and query, otherwise query. The
    	// body carries operation and query under the /json root.
    	final String op = isArchived(context.getSettings(), (SessionHolder)context.getAttribute("query"))
			? "queryAll" : "query";
        // build json request body
        JsonWriter w = new JsonWriter();
        w.put("/json/operation", op, JsonType.STRING);
        w.put("/json/query", context.getProperty("query"), JsonType.STRING);

        // create http reader
        XmlReader xr = createXmlReader(sc, rb, this.context);
        xr.setBody(w.toString());
        xr.post();
        // The job id comes from reader, which the builder filled while parsing the POST response.
        return reader.getJobId();
	}

	private void pollUntilComplete(SessionContext sc, RequestBuilder rb,
			ResponseReader reader, String jobId, int pollingInterval, long timeoutTicks)
			throws AuthException {
    	// Starting at UNKNOWN makes the loop run at least once. It ends on jobcomplete or on a
    	// null state.
    	String state = "UNKNOWN";
    	sc.setUrl(this.dataUrl + "/" + jobId);

        long t = DateParser.getInstance().getTicks();
        while (state != null && !state.equals("jobcomplete")) {
        	//exit if job took too long to complete
        	if (DateParser.getInstance().getTicks() - t > timeoutTicks) {
	            if ("inprogress".equals(state) || "uploadcomplete".equals(state)) {
	            	if (this.logger != null) {
	            		this.logger.log(2, LogCategory.CONNECTOR, "Abort job with jobId=" + jobId);
	            	}
	            	this.abortJob(jobId, true);
	            }
	            throw ErrorFactory.create("QueryException", "Bulk query timeout expired.", new Object[0]);
        	}
        	// aborted and failed end polling at once, with the state named in the message.
        	if (state.equals("aborted") || state.equals("failed")) {
                throw ErrorFactory.create("500",
                        StringUtil.format("Query failed with state: [{0}]", state), new Object[0]);
        	}
        	sleepMillis(pollingInterval);
            
            //check query status
            rb.reset();
            // The builder is reset just before each GET so that the state read next comes from
            // this response.
            createXmlReader(sc, rb, this.context).get();
            state = reader.getState();
        }
	}

    /**
     * With wait set (the timeout path), a PATCH sets the job state to Aborted. Otherwise (the
     * final cleanup), a DELETE is sent with a null body.
     */
    private void abortJob(String jobId, boolean wait) throws AuthException {
    	SessionContext sc = createRequest(this.dataUrl + "/" + jobId);
        
        String req = null;
        if (wait) {
            JsonWriter w = new JsonWriter();
            w.put("/json/state", "Aborted", JsonType.STRING);
            req = w.toString();
        }

        // create http reader
        XmlReader xr = createXmlReader(sc, null, this.context);
        //send request
        xr.setBody(req);
        if (wait) {
        	xr.patch();
        } else {
        	xr.delete();
        }
    }

	/**
	 * A missing counter counts as 0, and the result never drops below 0. For example, a stored 3
	 * becomes 2 and is written back.
	 */
	private int decrementResultCount() throws AuthException {
    	Object obj = FieldUtils.getStateValue(FieldUtils.getSessionState(this.context), "resultCount");
    	int count = 0;
    	if (obj != null) {
    		count = Math.max((Integer)obj - 1, 0);
    	}
    	FieldUtils.setStateValue(FieldUtils.getSessionState(this.context), "resultCount", count);
    	return count;
    }

    /**
     * A missing counter starts at 1, so a first fetch of 100 rows stores 101, and the decrement in
     * execute's finally then leaves 100.
     */
    private void addResultCount(int count) throws AuthException {
    	Object obj = FieldUtils.getStateValue(FieldUtils.getSessionState(this.context), "resultCount");
    	int value = 1;
    	if (obj != null) {
    		value = (Integer)obj;
    	}
    	FieldUtils.setStateValue(FieldUtils.getSessionState(this.context), "resultCount", value + count);
	}

	private void sleepMillis(final int ms) throws AuthException {
	    //sleep ms milliseconds
        final long end = System.currentTimeMillis()
        		+ ms;
        // Waits in 50 ms steps until the wall-clock deadline passes. A zero or negative interval
        // returns at once.
        while (System.currentTimeMillis() < end) {
        	StringUtil.sleep(this, 50, true);
        }
	}

	private String buildDataUrl(double apiVersion) throws AuthException {
    	String serverUrl = this.context.getProperty("serverurl");
    	// Precondition: serverurl contains /Soap/. Everything from it on is replaced, so
    	// base/Soap/u/x with version 62.0 becomes base/data/v62.0/jobs/query.
    	serverUrl = serverUrl.substring(0, serverUrl.indexOf("/Soap/"));
    	return StringUtil.formatMessage("{0}/data/{1}/jobs/query",
		new String[]{serverUrl, "v" + apiVersion});
	}

	private SessionContext createRequest(final String url)
			throws AuthException {
    	// make http request
        SessionContext sc = new SessionContext(this.context.getSettings(), this.logger);
        // No auth scheme is applied by the context. Instead the session id is sent as a Bearer
        // header, with JSON as both the content type and the accepted type.
        sc.setAuthScheme("NONE");
        sc.setUrl(url);
        sc.setContentType("application/json");
        sc.setAccept("application/json");
        sc.setAuthorization("Bearer " + SessionUtil.getSessionId(this.context));
        return sc;
	}

	@Override
	public String getDescription() {
		return null;
	}
	
	/**
	 * Builds the rows@next token that execute splits on |, so none of the three parts may contain
	 * that character.
	 */
	public static String combineResultId(String resultType, String jobId, String id) {
		return resultType + "|" + jobId + "|" + id;
	}
}
