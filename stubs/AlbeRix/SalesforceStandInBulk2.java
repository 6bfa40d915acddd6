// Stand-in for the Salesforce org: the Bulk API 2.0 endpoints of SalesforceStandIn; not part of the driver.
package AlbeRix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Salesforce org: Bulk API 2.0 over REST (JSON jobs, CSV data) under
 * /services/data/vNN.N/jobs/query and /jobs/ingest, for a Bearer session of the org. A job moves
 * on one state each time it is read, as if Salesforce worked on it between two polls: a query job
 * from UploadComplete to InProgress (its SOQL runs over the records) and then to JobComplete, or
 * Failed with the error; an ingest job from Open (CSV batches are PUT) to UploadComplete (PATCH),
 * InProgress (each row is written to the records through SalesforceStandInDml) and JobComplete.
 * Query results are read in pages: results?maxRecords=N&amp;locator=L with the Sforce-Locator
 * header, or the list of resultPages (API 62.0) of pageRows rows each; an ingest job's rows in
 * successfulResults, failedResults and unprocessedRecords.
 */
class SalesforceStandInBulk2
{
	/** A job, query or ingest. */
	static class Job
	{
		String id;
		String kind;
		String operation;
		String object;
		String state;
		String version;
		String userId;
		String created;
		String modified;
		String soql;
		String error;
		String externalId;
		String delimiter;
		/** milliseconds its run took */
		long millis;
		StringBuilder data = new StringBuilder();
		String[] header;
		List<String[]> rows = new ArrayList<String[]>();
		List<String[]> failed = new ArrayList<String[]>();
	}

	private static final String[] DELIMITERS = { "COMMA", ",", "CARET", "^", "PIPE", "|", "SEMICOLON", ";", "TAB", "\t", "BACKQUOTE", "`" };

	private static final Pattern SELECT = Pattern.compile("(?is)^\\s*select\\s+(.*?)\\s+from\\s.*");

	private final SalesforceStandIn org;
	final Map<String, Job> jobs = Collections.synchronizedMap(new LinkedHashMap<String, Job>());
	/** Rows on one page of the resultPages list. */
	int pageRows = 2000;
	private int count;

	SalesforceStandInBulk2(SalesforceStandIn org)
	{
		this.org = org;
	}

	/** parts: "", services, data, vNN.N, jobs, query|ingest[, id[, resource[, page]]]. */
	void serve(HttpExchange exchange, String[] parts) throws IOException
	{
		String method = exchange.getRequestMethod();
		try
		{
			SalesforceStandIn.Session session = org.bearer(exchange);
			if (session == null)
				throw new SalesforceStandIn.Fault("INVALID_SESSION_ID", "Session expired or invalid", "401");
			String body = SalesforceStandIn.readAll(exchange.getRequestBody());
			Job job = (parts.length > 6) ? jobs.get(parts[6]) : null;
			if (parts.length < 6 || (parts.length > 6 && (job == null || !job.kind.equals(parts[5]))))
				throw new SalesforceStandIn.Fault("NOT_FOUND", "The requested resource does not exist", "404");
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (parts.length == 6 && method.equals("POST") && type.startsWith("multipart/form-data; boundary="))
			{
				// a job part (JSON) and a content part (CSV): the job is created with its data, UploadComplete
				String[] p = body.split("\r\n--" + Pattern.quote(type.substring(type.indexOf('=') + 1)));
				job = create(parts, p[0], session);
				job.data.append(p[1].substring(p[1].indexOf("\r\n\r\n") + 4));
				job.state = "UploadComplete";
				reply(exchange, 200, "application/json", info(job));
			}
			else if (parts.length == 6 && method.equals("POST"))
				reply(exchange, 200, "application/json", info(create(parts, body, session)));
			else if (parts.length == 7 && method.equals("GET"))
				reply(exchange, 200, "application/json", info(advance(job)));
			else if (parts.length == 7 && method.equals("PATCH"))
				reply(exchange, 200, "application/json", info(patch(job, IdentityProviderStandIn.value(body, "state"))));
			else if (parts.length == 7 && method.equals("DELETE"))
			{
				// A job is deleted here whatever its state; Salesforce deletes only a job that is
				// UploadComplete, JobComplete, Aborted or Failed.
				jobs.remove(job.id);
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
			else if (parts.length == 8 && method.equals("PUT") && parts[7].equals("batches"))
			{
				synchronized (job)
				{
					if (!job.state.equals("Open"))
						throw new SalesforceStandIn.Fault("INVALIDJOBSTATE", "Job " + job.id + " is not Open.", "409");
					job.data.append(body);
				}
				reply(exchange, 201, "text/plain", "");
			}
			else if (parts.length >= 8 && method.equals("GET") && job.kind.equals("query"))
				results(exchange, job, parts);
			else if (parts.length == 8 && method.equals("GET") && parts[7].matches("successfulResults|failedResults|unprocessedRecords"))
				ingestResults(exchange, job, parts[7].charAt(0));
			else
				throw new SalesforceStandIn.Fault("METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed.", "405");
		}
		catch (SalesforceStandIn.Fault a)
		{
			// the fault type is the HTTP status
			reply(exchange, Integer.parseInt(a.faultType), "application/json", "[{\"errorCode\":\"" + a.code + "\",\"message\":\"" + jsonText(a.getMessage()) + "\"}]");
		}
	}

	private Job create(String[] parts, String req, SalesforceStandIn.Session session) throws SalesforceStandIn.Fault
	{
		Job job = new Job();
		job.kind = parts[5];
		job.version = parts[3].substring(1);
		job.userId = session.user.get("Id");
		job.created = job.modified = java.time.Instant.now().toString();
		job.operation = IdentityProviderStandIn.value(req, "operation");
		if (job.kind.equals("query"))
		{
			job.soql = IdentityProviderStandIn.value(req, "query");
			if (job.soql == null || !SELECT.matcher(job.soql).matches())
				throw new SalesforceStandIn.Fault("INVALIDJOB", "The query is missing or is not a SELECT.", "400");
			job.object = job.soql.replaceFirst("(?is)^.*?\\sfrom\\s+(\\w+).*", "$1");
			job.state = "UploadComplete";
		}
		else
		{
			try
			{
				job.object = org.object(IdentityProviderStandIn.value(req, "object")).name;
			}
			catch (SalesforceStandIn.Fault f)
			{
				throw new SalesforceStandIn.Fault("INVALIDJOB", f.getMessage(), "400");
			}
			if (job.operation == null || !job.operation.matches("insert|update|upsert|delete"))
				throw new SalesforceStandIn.Fault("INVALIDJOB", "The operation " + job.operation + " is not valid.", "400");
			job.externalId = IdentityProviderStandIn.value(req, "externalIdFieldName");
			job.delimiter = delimiter(IdentityProviderStandIn.value(req, "columnDelimiter"));
			job.state = "Open";
		}
		synchronized (this)
		{
			count++;
			job.id = "7505g" + String.format("%010d", Integer.valueOf(count)) + "AAA";
		}
		jobs.put(job.id, job);
		return job;
	}

	/** The job as a poll finds it: one step further on. */
	private Job advance(Job job)
	{
		synchronized (job)
		{
			String was = job.state;
			if (job.state.equals("InProgress"))
				job.state = (job.error == null) ? "JobComplete" : "Failed";
			else if (job.state.equals("UploadComplete"))
			{
				job.state = "InProgress";
				long start = System.currentTimeMillis();
				run(job);
				job.millis = System.currentTimeMillis() - start;
			}
			job.modified = was.equals(job.state) ? job.modified : java.time.Instant.now().toString();
		}
		return job;
	}

	private Job patch(Job job, String state) throws SalesforceStandIn.Fault
	{
		synchronized (job)
		{
			boolean open = !job.state.equals("JobComplete") && !job.state.equals("Failed") && !job.state.equals("Aborted");
			if (!("Aborted".equals(state) && open) && !("UploadComplete".equals(state) && job.state.equals("Open")))
				throw new SalesforceStandIn.Fault("INVALIDJOBSTATE", "Job state " + job.state + " cannot be changed to " + state + ".", "400");
			job.state = state;
			job.modified = java.time.Instant.now().toString();
		}
		return job;
	}

	/** Runs the SOQL of a query job (its rows are the values of the select items) or loads an ingest job. */
	private void run(Job job)
	{
		if (job.kind.equals("ingest"))
		{
			load(job);
			return;
		}
		try
		{
			List<String[]> rows = SalesforceStandInBulk.rows(org, job.soql);
			job.header = rows.remove(0);
			job.rows.addAll(rows);
		}
		catch (SalesforceStandIn.Fault f)
		{
			job.error = f.code + ": " + f.getMessage();
		}
	}

	/** Writes each CSV row of an ingest job to the records; a row the org refuses fails with its error. */
	private void load(Job job)
	{
		for (List<String> line : SalesforceStandInBulk.parseCsv(job.data.toString(), job.delimiter.charAt(0)))
		{
			String[] v = line.toArray(new String[0]);
			if (job.header == null || Arrays.equals(v, job.header))
			{
				job.header = (job.header == null) ? v : job.header;
				continue;
			}
			Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 0; i < v.length && i < job.header.length; i++)
				fields.put(job.header[i], (v[i].length() == 0 || v[i].equals("#N/A")) ? null : v[i]);
			String id = fields.remove("Id");
			try
			{
				job.rows.add(concat(org.dml.write(job.operation, job.object, job.externalId, id, fields), v));
			}
			catch (SalesforceStandIn.Fault f)
			{
				job.failed.add(concat(new String[] { id, f.code + ":" + f.getMessage() }, v));
			}
		}
	}

	private static String[] concat(String[] a, String[] b)
	{
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static String delimiter(String name)
	{
		for (int i = 0; i < DELIMITERS.length; i += 2)
			if (DELIMITERS[i].equalsIgnoreCase(name))
				return DELIMITERS[i + 1];
		return ",";
	}

	/** The successful (s), failed (f) or unprocessed (u) rows of an ingest job, as CSV with the job's delimiter. */
	private void ingestResults(HttpExchange exchange, Job job, char which) throws IOException, SalesforceStandIn.Fault
	{
		if (!job.state.matches("JobComplete|Failed|Aborted"))
			throw new SalesforceStandIn.Fault("INVALIDJOBSTATE", "Job " + job.id + " is not finished.", "400");
		StringBuilder b = new StringBuilder();
		String[] header = (job.header == null) ? new String[0] : job.header;
		if (which != 'u')
		{
			SalesforceStandInBulk.csv(b, concat(which == 's' ? new String[] { "sf__Id", "sf__Created" } : new String[] { "sf__Id", "sf__Error" }, header), job.delimiter);
			for (String[] row : (which == 's') ? job.rows : job.failed)
				SalesforceStandInBulk.csv(b, row, job.delimiter);
		}
		else if (job.header == null)
			b.append(job.data);
		else
			SalesforceStandInBulk.csv(b, header, job.delimiter);
		reply(exchange, 200, "text/csv", b.toString());
	}

	/** results?maxRecords&amp;locator, resultPages, or results/{page}: CSV pages of a finished query. */
	private void results(HttpExchange exchange, Job job, String[] parts) throws IOException, SalesforceStandIn.Fault
	{
		if (!job.state.equals("JobComplete"))
			throw new SalesforceStandIn.Fault("INVALIDJOBSTATE", "Job " + job.id + " is not in JobComplete state.", "400");
		Map<String, String> q = SalesforceStandInOAuth.form(exchange.getRequestURI().getRawQuery());
		if (parts[7].equals("resultPages"))
		{
			StringBuilder b = new StringBuilder("{\"resultPages\":[");
			for (int from = 0; from == 0 || from < job.rows.size(); from += pageRows)
				b.append(from == 0 ? "" : ",").append("{\"resultLink\":\"/services/data/v").append(job.version).append("/jobs/query/")
					.append(job.id).append("/results/").append(locator(from)).append("\"}");
			reply(exchange, 200, "application/json", b.append("]}").toString());
			return;
		}
		if (!parts[7].equals("results"))
			throw new SalesforceStandIn.Fault("NOT_FOUND", "The requested resource does not exist", "404");
		String loc = (parts.length > 8) ? parts[8] : q.get("locator");
		int from;
		try
		{
			from = (loc == null) ? 0 : Integer.parseInt(new String(Base64.getDecoder().decode(loc), StandardCharsets.UTF_8));
		}
		catch (IllegalArgumentException e)
		{
			throw new SalesforceStandIn.Fault("INVALIDLOCATOR", "The locator " + loc + " is not valid.", "400");
		}
		int size = (parts.length > 8) ? pageRows : (q.get("maxRecords") == null ? 50000 : Integer.parseInt(q.get("maxRecords")));
		int end = Math.min(job.rows.size(), from + size);
		StringBuilder csv = new StringBuilder();
		SalesforceStandInBulk.csv(csv, job.header, ",");
		for (int i = from; i < end; i++)
			SalesforceStandInBulk.csv(csv, job.rows.get(i), ",");
		exchange.getResponseHeaders().set("Sforce-Locator", (end < job.rows.size()) ? locator(end) : "null");
		reply(exchange, 200, "text/csv", csv.toString());
	}

	private static String locator(int offset)
	{
		return Base64.getEncoder().withoutPadding().encodeToString(String.valueOf(offset).getBytes(StandardCharsets.UTF_8));
	}

	private static String info(Job job)
	{
		StringBuilder b = new StringBuilder("{");
		member(b, "id", job.id);
		member(b, "operation", job.operation);
		member(b, "object", job.object);
		member(b, "createdById", job.userId);
		member(b, "createdDate", job.created);
		member(b, "systemModstamp", job.modified);
		member(b, "state", job.state);
		member(b, "concurrencyMode", "Parallel");
		member(b, "contentType", "CSV");
		member(b, "apiVersion", job.version);
		member(b, "jobType", job.kind.equals("query") ? "V2Query" : "V2Ingest");
		member(b, "numberRecordsProcessed", String.valueOf(job.rows.size() + job.failed.size()));
		if (job.kind.equals("ingest"))
			member(b, "contentUrl", "services/data/v" + job.version + "/jobs/ingest/" + job.id + "/batches");
		// retries is always 0 here; Salesforce counts its retries.
		member(b, "retries", "0");
		member(b, "totalProcessingTime", String.valueOf(job.millis));
		if (job.error != null && job.state.equals("Failed"))
			member(b, "errorMessage", job.error);
		b.setCharAt(b.length() - 1, '}');
		return b.toString();
	}

	private static void member(StringBuilder b, String name, String value)
	{
		b.append('"').append(name).append("\":").append(value == null ? "null" : "\"" + jsonText(value) + "\"").append(',');
	}

	static String jsonText(String s)
	{
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException
	{
		SalesforceStandIn.reply(exchange, status, type + "; charset=UTF-8", text);
	}
}
