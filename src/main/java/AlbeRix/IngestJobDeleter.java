/*
 * Deletes a Bulk API ingest job: it derives the REST base from the session's server URL, builds
 * the jobs/ingest path with the API version and JobId, and opens and closes an HTTP transport with
 * a bearer session token and a JSON content type. It then reports the outcome by setting all
 * fields and a Deleted=true filter on the context query before finishing.
 */
package AlbeRix;

/**
 * Deletes the Bulk API ingest job given by the JobId parameter.
 */
public class IngestJobDeleter extends SessionUtil implements BatchAware, Describable {

    @Override
    public void deleteJob(CommandContext context) throws AuthException {
        this.context = context;
        String jobId = this.context.getParameter("JobId");

        // <server>/data/v<version>/jobs/ingest/<jobId>
        String endpoint = SessionUtil.getServerUrl(this.context);
        // The server URL must contain "/Soap/"; everything from it onward is dropped to get the
        // base that the data path is appended to.
        endpoint = endpoint.substring(0, endpoint.indexOf("/Soap/"));

        String deleteUrl = endpoint + "/data/v" + SessionLoader.apiVersionFor(context) + "/jobs/ingest/" + jobId;

        SessionContext deleteContext = new SessionContext(context.getClientName(),FieldUtils.getHttpSettings(context));
        deleteContext.setEndpoint(deleteUrl);
        deleteContext.setContentType("application/json");
        deleteContext.setAuthorization("Bearer " + SessionUtil.getSessionId(this.context));
        deleteContext.setLogger((TraceLogger) context.getAttribute("logger"));

        HttpTransport transport = new HttpTransport(deleteContext);
        // The transport is closed in finally even when open throws, and the exception still
        // propagates, so the Deleted result is set only after open succeeds.
        try {
            transport.open();
        } finally {
            transport.close();
        }

        this.context.getQuery().setFields("*");
        this.context.getQuery().setFilter("Deleted", "true");
        this.context.finish();
    }

    @Override
    public String getDescription() {
        return null;
    }
}
