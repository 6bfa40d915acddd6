/*
 * Fetches the result of one batch in an asynchronous job. It checks the job and batch ids, builds
 * the result URL under the server's async job endpoint, and sends an HTTP GET whose response is
 * processed by a ResponseHandler.
 */
package AlbeRix;

public class GetBatchResultsCall extends SessionUtil implements BatchAware
{
    @Override
    public String getJobName()
    {
        return null;
    }

    @Override
    public void execute(CommandContext ctx) throws AuthException
    {
        this.context = ctx;
        String jobId = this.context.getInput("jobid");
        String batchId = this.context.getInput("batchid");

        // JobId is checked first, so when both ids are empty the error names JobId.
        if (StringUtil.isEmpty(jobId))
        {
            throw ErrorFactory.create("300", "The attribute {0} is required by {1}.",
                        new Object[]{"JobId", "GetBatchResults"});
        }
        else if (StringUtil.isEmpty(batchId))
        {
            throw ErrorFactory.create("300", "The attribute {0} is required by {1}.",
                new Object[]{"BatchId", "GetBatchResults"});
        }

        // For jobId J1 and batchId B2 this gives the async job prefix followed by
        // J1/batch/B2/result.
        String url = toAsyncJobUrl(getServerUrl(this.context)) + jobId + "/batch/" + batchId +
            "/result";
        HttpRequestFactory reqFactory = new HttpRequestFactory(this.context);
        HttpRequest request = reqFactory.createRequest(url, this.context.getSessionId(), FieldUtils.getProxy(ctx));
        ResponseHandler handler = new ResponseHandler(ctx);
        request.setHandler(handler);
        try
        {
            request.send("get");
            // A handler error is rethrown so the catch below reports it the same way as a failure
            // in send.
            if (handler.getError() != null)
                throw handler.getError();
        }
        catch (Exception ex)
        {
            // Failures become a result row with Success false and the message; they do not
            // propagate.
            ctx.putResult("Success", "false");
            ctx.putResult("Errors_Message", ex.getMessage());
            ctx.endRow();
        }
    }
}
