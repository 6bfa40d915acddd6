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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
		String soql;
		String error;
		String externalId;
		String delimiter;
		String lineEnding;
		StringBuilder data = new StringBuilder();
		String[] header;
		List<String[]> rows = new ArrayList<String[]>();
		List<String[]> failed = new ArrayList<String[]>();
	}

	private static final String[] DELIMITERS = { "COMMA", ",", "CARET", "^", "PIPE", "|", "SEMICOLON", ";", "TAB", "\t", "BACKQUOTE", "`" };

	private static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|null|true|false|[-0-9.]+)");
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
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			SalesforceStandIn.Session session = (auth == null || !auth.startsWith("Bearer ")) ? null : org.sessions.get(auth.substring(7).trim());
			if (session == null)
				throw new Answer(401, "INVALID_SESSION_ID", "Session expired or invalid");
			String body = SalesforceStandIn.readAll(exchange.getRequestBody());
			Job job = (parts.length > 6) ? jobs.get(parts[6]) : null;
			if (parts.length < 6 || (parts.length > 6 && (job == null || !job.kind.equals(parts[5]))))
				throw new Answer(404, "NOT_FOUND", "The requested resource does not exist");
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (parts.length == 6 && method.equals("POST") && type.startsWith("multipart/form-data; boundary="))
			{
				// a job part (JSON) and a content part (CSV): the job is created with its data, UploadComplete
				String[] p = body.split("\r\n--" + Pattern.quote(type.substring(type.indexOf('=') + 1)));
				job = create(parts, json(p[0].substring(p[0].indexOf("\r\n\r\n") + 4)), session);
				job.data.append(p[1].substring(p[1].indexOf("\r\n\r\n") + 4));
				job.state = "UploadComplete";
				reply(exchange, 200, "application/json", info(job));
			}
			else if (parts.length == 6 && method.equals("POST"))
				reply(exchange, 200, "application/json", info(create(parts, json(body), session)));
			else if (parts.length == 7 && method.equals("GET"))
				reply(exchange, 200, "application/json", info(advance(job)));
			else if (parts.length == 7 && method.equals("PATCH"))
				reply(exchange, 200, "application/json", info(patch(job, json(body).get("state"))));
			else if (parts.length == 7 && method.equals("DELETE"))
			{
				jobs.remove(job.id);
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
			else if (parts.length == 8 && method.equals("PUT") && parts[7].equals("batches"))
			{
				synchronized (job)
				{
					if (!job.state.equals("Open"))
						throw new Answer(409, "INVALIDJOBSTATE", "Job " + job.id + " is not Open.");
					job.data.append(body);
				}
				reply(exchange, 201, "text/plain", "");
			}
			else if (parts.length >= 8 && method.equals("GET") && job.kind.equals("query"))
				results(exchange, job, parts);
			else if (parts.length == 8 && method.equals("GET") && parts[7].matches("successfulResults|failedResults|unprocessedRecords"))
				ingestResults(exchange, job, parts[7].charAt(0));
			else
				throw new Answer(405, "METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed.");
		}
		catch (Answer a)
		{
			reply(exchange, a.status, "application/json", "[{\"errorCode\":\"" + a.code + "\",\"message\":\"" + jsonText(a.getMessage()) + "\"}]");
		}
	}

	/** An error to answer as Salesforce's REST API does. */
	static class Answer extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		Answer(int status, String code, String message)
		{
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private Job create(String[] parts, Map<String, String> req, SalesforceStandIn.Session session) throws Answer
	{
		Job job = new Job();
		job.kind = parts[5];
		job.version = parts[3].substring(1);
		job.userId = session.user.get("Id");
		job.created = java.time.Instant.now().toString();
		job.operation = req.get("operation");
		if (job.kind.equals("query"))
		{
			job.soql = req.get("query");
			if (job.soql == null || !SELECT.matcher(job.soql).matches())
				throw new Answer(400, "INVALIDJOB", "The query is missing or is not a SELECT.");
			job.object = job.soql.replaceFirst("(?is)^.*?\\sfrom\\s+(\\w+).*", "$1");
			job.state = "UploadComplete";
		}
		else
		{
			try
			{
				job.object = org.object(req.get("object")).name;
			}
			catch (SalesforceStandIn.Fault f)
			{
				throw new Answer(400, "INVALIDJOB", f.getMessage());
			}
			if (job.operation == null || !job.operation.matches("insert|update|upsert|delete"))
				throw new Answer(400, "INVALIDJOB", "The operation " + job.operation + " is not valid.");
			job.externalId = req.get("externalIdFieldName");
			job.delimiter = delimiter(req.get("columnDelimiter"));
			job.lineEnding = "CRLF".equals(req.get("lineEnding")) ? "\r\n" : "\n";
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
			if (job.state.equals("InProgress"))
				job.state = (job.error == null) ? "JobComplete" : "Failed";
			else if (job.state.equals("UploadComplete"))
			{
				job.state = "InProgress";
				run(job);
			}
		}
		return job;
	}

	private Job patch(Job job, String state) throws Answer
	{
		synchronized (job)
		{
			boolean open = !job.state.equals("JobComplete") && !job.state.equals("Failed") && !job.state.equals("Aborted");
			if (!("Aborted".equals(state) && open) && !("UploadComplete".equals(state) && job.state.equals("Open")))
				throw new Answer(400, "INVALIDJOBSTATE", "Job state " + job.state + " cannot be changed to " + state + ".");
			job.state = state;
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
			Matcher m = SELECT.matcher(job.soql);
			m.matches();
			job.header = m.group(1).split("\\s*,\\s*");
			for (String record : new SalesforceStandInSoql(org).run(job.soql).records)
			{
				Element rec = SalesforceStandIn.parse("<r xmlns:sf=\"urn:sobject\" xmlns:xsi=\"" + SalesforceStandIn.XSI_NS + "\">"
					+ record + "</r>").getDocumentElement();
				String[] row = new String[job.header.length];
				for (int i = 0; i < row.length; i++)
				{
					Element e = SalesforceStandIn.firstElement(rec);
					for (String step : job.header[i].split("\\."))
						e = (e == null) ? null : childIgnoreCase(e, step);
					row[i] = (e == null || "true".equals(e.getAttributeNS(SalesforceStandIn.XSI_NS, "nil"))) ? null : e.getTextContent();
				}
				job.rows.add(row);
			}
		}
		catch (SalesforceStandIn.Fault f)
		{
			job.error = f.code + ": " + f.getMessage();
		}
	}

	/** Writes each CSV row of an ingest job to the records; a row the org refuses fails with its error. */
	private void load(Job job)
	{
		for (String line : job.data.toString().split(Pattern.quote(job.lineEnding)))
		{
			String[] v = split(line, job.delimiter);
			if (job.header == null || Arrays.equals(v, job.header))
			{
				job.header = (job.header == null) ? v : job.header;
				continue;
			}
			Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 0; i < v.length && i < job.header.length; i++)
				fields.put(job.header[i], (v[i].length() == 0 || v[i].equals("#N/A")) ? null : v[i]);
			String id = fields.remove("Id");
			String created = "false";
			try
			{
				if (job.operation.equals("upsert") && !"Id".equalsIgnoreCase(job.externalId))
					id = match(job, fields.get(job.externalId));
				if (job.operation.equals("delete"))
					org.dml.delete(id);
				else if (job.operation.equals("insert") || (job.operation.equals("upsert") && id == null))
				{
					id = org.dml.create(job.object, fields);
					created = "true";
				}
				else
					org.dml.update(id, fields);
				job.rows.add(concat(new String[] { id, created }, v));
			}
			catch (SalesforceStandIn.Fault f)
			{
				job.failed.add(concat(new String[] { id, f.code + ":" + f.getMessage() }, v));
			}
		}
	}

	/** The id of the record whose external id field holds the value, or null. */
	private String match(Job job, String value) throws SalesforceStandIn.Fault
	{
		for (Map<String, String> r : org.object(job.object).rows)
			if (value != null && value.equalsIgnoreCase(r.get(org.object(job.object).field(job.externalId).name)))
				return r.get("Id");
		return null;
	}

	private static String[] concat(String[] a, String[] b)
	{
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** The values of a CSV line; quoted values may hold the delimiter and doubled quotes. */
	private static String[] split(String line, String delimiter)
	{
		List<String> values = new ArrayList<String>();
		StringBuilder b = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i <= line.length(); i++)
		{
			if (i == line.length() || (!quoted && line.startsWith(delimiter, i)))
			{
				values.add(b.toString());
				b.setLength(0);
			}
			else if (line.charAt(i) == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
				b.append(line.charAt(++i));
			else if (line.charAt(i) == '"')
				quoted = !quoted;
			else
				b.append(line.charAt(i));
		}
		return values.toArray(new String[0]);
	}

	private static String delimiter(String name)
	{
		for (int i = 0; i < DELIMITERS.length; i += 2)
			if (DELIMITERS[i].equalsIgnoreCase(name))
				return DELIMITERS[i + 1];
		return ",";
	}

	/** The successful (s), failed (f) or unprocessed (u) rows of an ingest job, as CSV with the job's delimiter. */
	private void ingestResults(HttpExchange exchange, Job job, char which) throws IOException, Answer
	{
		if (!job.state.matches("JobComplete|Failed|Aborted"))
			throw new Answer(400, "INVALIDJOBSTATE", "Job " + job.id + " is not finished.");
		StringBuilder b = new StringBuilder();
		String[] header = (job.header == null) ? new String[0] : job.header;
		if (which != 'u')
		{
			csv(b, concat(which == 's' ? new String[] { "sf__Id", "sf__Created" } : new String[] { "sf__Id", "sf__Error" }, header), job.delimiter);
			for (String[] row : (which == 's') ? job.rows : job.failed)
				csv(b, row, job.delimiter);
		}
		else if (job.header == null)
			b.append(job.data);
		else
			csv(b, header, job.delimiter);
		reply(exchange, 200, "text/csv", b.toString());
	}

	private static Element childIgnoreCase(Element parent, String name)
	{
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && SalesforceStandIn.localName(c).equalsIgnoreCase(name))
				return (Element) c;
		return null;
	}

	/** results?maxRecords&amp;locator, resultPages, or results/{page}: CSV pages of a finished query. */
	private void results(HttpExchange exchange, Job job, String[] parts) throws IOException, Answer
	{
		if (!job.state.equals("JobComplete"))
			throw new Answer(400, "INVALIDJOBSTATE", "Job " + job.id + " is not in JobComplete state.");
		Map<String, String> q = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String p : (raw == null) ? new String[0] : raw.split("&"))
			q.put(p.substring(0, Math.max(0, p.indexOf('='))), java.net.URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
		if (parts[7].equals("resultPages"))
		{
			StringBuilder b = new StringBuilder("{\"resultPages\":[");
			for (int from = 0; from == 0 || from < job.rows.size(); from += pageRows)
				b.append(from == 0 ? "" : ",").append("{\"resultLink\":\"/services/data/v").append(job.version).append("/jobs/query/")
					.append(job.id).append("/results/").append(locator(from)).append("\"}");
			reply(exchange, 200, "application/json", b.append("],\"nextRecordsUrl\":null,\"done\":true}").toString());
			return;
		}
		if (!parts[7].equals("results"))
			throw new Answer(404, "NOT_FOUND", "The requested resource does not exist");
		String loc = (parts.length > 8) ? parts[8] : q.get("locator");
		int from;
		try
		{
			from = (loc == null) ? 0 : Integer.parseInt(new String(Base64.getDecoder().decode(loc), StandardCharsets.UTF_8));
		}
		catch (IllegalArgumentException e)
		{
			throw new Answer(400, "INVALIDLOCATOR", "The locator " + loc + " is not valid.");
		}
		int size = (parts.length > 8) ? pageRows : (q.get("maxRecords") == null ? 50000 : Integer.parseInt(q.get("maxRecords")));
		int end = Math.min(job.rows.size(), from + size);
		StringBuilder csv = new StringBuilder();
		csv(csv, job.header, ",");
		for (int i = from; i < end; i++)
			csv(csv, job.rows.get(i), ",");
		exchange.getResponseHeaders().set("Sforce-Locator", (end < job.rows.size()) ? locator(end) : "null");
		exchange.getResponseHeaders().set("Sforce-NumberOfRecords", String.valueOf(Math.max(0, end - from)));
		reply(exchange, 200, "text/csv", csv.toString());
	}

	private static String locator(int offset)
	{
		return Base64.getEncoder().withoutPadding().encodeToString(String.valueOf(offset).getBytes(StandardCharsets.UTF_8));
	}

	private static void csv(StringBuilder b, String[] values, String delimiter)
	{
		for (int i = 0; i < values.length; i++)
			b.append(i > 0 ? delimiter : "").append(values[i] == null ? "" : "\"" + values[i].replace("\"", "\"\"") + "\"");
		b.append('\n');
	}

	private static String info(Job job)
	{
		StringBuilder b = new StringBuilder("{");
		member(b, "id", job.id);
		member(b, "operation", job.operation);
		member(b, "object", job.object);
		member(b, "createdById", job.userId);
		member(b, "createdDate", job.created);
		member(b, "systemModstamp", job.created);
		member(b, "state", job.state);
		member(b, "concurrencyMode", "Parallel");
		member(b, "contentType", "CSV");
		member(b, "apiVersion", job.version);
		member(b, "jobType", job.kind.equals("query") ? "V2Query" : "V2Ingest");
		member(b, "numberRecordsProcessed", String.valueOf(job.rows.size() + job.failed.size()));
		member(b, "numberRecordsFailed", String.valueOf(job.failed.size()));
		if (job.kind.equals("ingest"))
		{
			member(b, "contentUrl", "services/data/v" + job.version + "/jobs/ingest/" + job.id + "/batches");
			member(b, "externalIdFieldName", job.externalId);
		}
		member(b, "retries", "0");
		member(b, "totalProcessingTime", "0");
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

	/** The members of a flat JSON object. */
	private static Map<String, String> json(String body)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		Matcher x = MEMBER.matcher(body);
		while (x.find())
			m.put(x.group(1), x.group(3) != null ? x.group(3).replaceAll("\\\\(.)", "$1") : (x.group(2).equals("null") ? null : x.group(2)));
		return m;
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException
	{
		SalesforceStandIn.reply(exchange, status, type + "; charset=UTF-8", text);
	}
}
